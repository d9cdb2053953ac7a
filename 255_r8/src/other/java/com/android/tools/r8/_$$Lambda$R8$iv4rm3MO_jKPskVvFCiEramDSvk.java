/*
 * Implements h1 by casting each accepted object to v.a.r.k and passing it, after the stored
 * graph.j value, to a static R8 helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.h1;

// R8::_lambda$iv4rm3MO_jKPskVvFCiEramDSvk
public final class _$$Lambda$R8$iv4rm3MO_jKPskVvFCiEramDSvk implements h1 {
  public final com.android.tools.r8.graph.j f$0;

  public _$$Lambda$R8$iv4rm3MO_jKPskVvFCiEramDSvk(com.android.tools.r8.graph.j application) {
    this.f$0 = application;
  }

  @Override
  public final void accept(Object result) {
    // An object that is not a v.a.r.k fails the cast here.
    R8._lambda$iv4rm3MO_jKPskVvFCiEramDSvk(this.f$0, (com.android.tools.r8.v.a.r.k) result);
  }
}
