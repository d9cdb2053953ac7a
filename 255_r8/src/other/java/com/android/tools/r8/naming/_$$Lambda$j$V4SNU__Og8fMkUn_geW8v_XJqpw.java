/*
 * Consumer bound to a j; each accepted value is cast to n0 and passed, after the j, to a static
 * helper on j.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.n0;

import java.util.function.Consumer;

public final class _$$Lambda$j$V4SNU__Og8fMkUn_geW8v_XJqpw implements Consumer {
  public final /* synthetic */ j f$0;

  public /* synthetic */ _$$Lambda$j$V4SNU__Og8fMkUn_geW8v_XJqpw(j owner) {
    this.f$0 = owner;
  }

  public final void accept(Object obj) {
    // A value of any other type throws ClassCastException before the helper is called.
    j._lambda$V4SNU__Og8fMkUn_geW8v_XJqpw(this.f$0, (n0) obj);
  }
}
