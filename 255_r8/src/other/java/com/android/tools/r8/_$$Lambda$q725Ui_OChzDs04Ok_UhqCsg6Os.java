/*
 * Consumer that unboxes each accepted Integer and passes the int to method a of the
 * L8Command.Builder stored at construction.
 */
package com.android.tools.r8;

import java.util.function.Consumer;

// L8Command.Builder::a
public final class _$$Lambda$q725Ui_OChzDs04Ok_UhqCsg6Os implements Consumer {
  public final L8Command.Builder f$0;

  public _$$Lambda$q725Ui_OChzDs04Ok_UhqCsg6Os(L8Command.Builder builder) {
    this.f$0 = builder;
  }

  @Override
  public final void accept(Object integer) {
    // A null argument throws NullPointerException at intValue, and a value that is not an Integer
    // fails the cast first.
    f$0.a(((Integer) integer).intValue());
  }
}
