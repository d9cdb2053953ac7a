/*
 * Consumer bound to a c; each accepted value is cast to e0 and passed, after the c, to a static
 * helper on c.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;

import java.util.function.Consumer;

public final class _$$Lambda$c$IZOl63YwKhqlvlmaYJoPJF9pyS0 implements Consumer {
  public final /* synthetic */ c f$0;

  public /* synthetic */ _$$Lambda$c$IZOl63YwKhqlvlmaYJoPJF9pyS0(c owner) {
    this.f$0 = owner;
  }

  public final void accept(Object obj) {
    // Passing anything other than an e0 fails the cast before the helper is called.
    c._lambda$IZOl63YwKhqlvlmaYJoPJF9pyS0(this.f$0, (e0) obj);
  }
}
