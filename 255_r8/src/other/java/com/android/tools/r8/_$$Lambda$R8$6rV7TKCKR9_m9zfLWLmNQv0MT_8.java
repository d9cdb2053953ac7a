/*
 * Supplier that returns the result of a static R8 helper run on the graph.j value stored at
 * construction.
 */
package com.android.tools.r8;

import java.util.function.Supplier;

// R8::_lambda$6rV7TKCKR9_m9zfLWLmNQv0MT_8
public final class _$$Lambda$R8$6rV7TKCKR9_m9zfLWLmNQv0MT_8 implements Supplier {
  public final com.android.tools.r8.graph.j f$0;

  public _$$Lambda$R8$6rV7TKCKR9_m9zfLWLmNQv0MT_8(com.android.tools.r8.graph.j application) {
    this.f$0 = application;
  }

  @Override
  public final Object get() {
    // Every get() call runs the helper anew; no result is kept between calls.
    return R8._lambda$6rV7TKCKR9_m9zfLWLmNQv0MT_8(this.f$0);
  }
}
