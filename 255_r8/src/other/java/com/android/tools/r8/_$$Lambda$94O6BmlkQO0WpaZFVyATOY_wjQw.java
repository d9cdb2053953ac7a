/*
 * Consumer that unboxes each accepted Integer and passes the int to method a of the
 * R8Command.Builder stored at construction.
 */
package com.android.tools.r8;

import java.util.function.Consumer;

// R8Command.Builder::a
public final class _$$Lambda$94O6BmlkQO0WpaZFVyATOY_wjQw implements Consumer {
  public final R8Command.Builder f$0;

  public _$$Lambda$94O6BmlkQO0WpaZFVyATOY_wjQw(R8Command.Builder builder) {
    this.f$0 = builder;
  }

  @Override
  public final void accept(Object integer) {
    // The explicit intValue call means a null argument throws NullPointerException here, so a
    // never sees it.
    f$0.a(((Integer) integer).intValue());
  }
}
