/*
 * Consumer that casts each accepted object to M1 and passes it, after the stored graph.j value, to
 * a static R8 helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.graph.M1;

import java.util.function.Consumer;

// R8::_lambda$FGXuNYBC1TvKiEtzV9HsfAv2dCk
public final class _$$Lambda$R8$FGXuNYBC1TvKiEtzV9HsfAv2dCk implements Consumer {
  public final com.android.tools.r8.graph.j f$0;

  public _$$Lambda$R8$FGXuNYBC1TvKiEtzV9HsfAv2dCk(com.android.tools.r8.graph.j application) {
    this.f$0 = application;
  }

  @Override
  public final void accept(Object methodInfo) {
    // An object that is not an M1 fails the cast with ClassCastException before the helper runs.
    R8._lambda$FGXuNYBC1TvKiEtzV9HsfAv2dCk(this.f$0, (M1) methodInfo);
  }
}
