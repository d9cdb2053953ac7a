/*
 * Consumer that casts each accepted object to n0 and passes it, after the stored graph.j value, to
 * a static R8 helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.graph.n0;

import java.util.function.Consumer;

// R8::_lambda$b6ohX5LNwm06Wx0O3p9TVxPVYPA
public final class _$$Lambda$R8$b6ohX5LNwm06Wx0O3p9TVxPVYPA implements Consumer {
  public final com.android.tools.r8.graph.j f$0;

  public _$$Lambda$R8$b6ohX5LNwm06Wx0O3p9TVxPVYPA(com.android.tools.r8.graph.j application) {
    this.f$0 = application;
  }

  @Override
  public final void accept(Object dexProgramClass) {
    // An object that is not an n0 fails the cast with ClassCastException.
    R8._lambda$b6ohX5LNwm06Wx0O3p9TVxPVYPA(this.f$0, (n0) dexProgramClass);
  }
}
