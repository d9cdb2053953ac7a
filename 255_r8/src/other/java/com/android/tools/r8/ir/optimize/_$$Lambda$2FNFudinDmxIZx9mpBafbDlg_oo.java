/*
 * Consumer that adds each accepted object, cast to o0, into the q0 held since construction, so
 * every accept call grows that one shared collection.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Consumer;

public final class _$$Lambda$2FNFudinDmxIZx9mpBafbDlg_oo implements Consumer {
  public final com.android.tools.r8.v.b.q0 f$0;

  public _$$Lambda$2FNFudinDmxIZx9mpBafbDlg_oo(com.android.tools.r8.v.b.q0 collection) {
    this.f$0 = collection;
  }

  @Override
  public final void accept(Object x) {
    // An argument that is not an o0 fails the cast with ClassCastException before add is reached.
    f$0.add((com.android.tools.r8.v.b.o0) x);
  }
}
