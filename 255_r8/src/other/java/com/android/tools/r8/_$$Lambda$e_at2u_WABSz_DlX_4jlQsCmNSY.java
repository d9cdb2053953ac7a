/*
 * Consumer that casts each accepted value to Integer and passes it to setMinApiLevel on the
 * L8Command.Builder stored at construction.
 */
package com.android.tools.r8;

import java.util.function.Consumer;

// L8Command.Builder::setMinApiLevel
public final class _$$Lambda$e_at2u_WABSz_DlX_4jlQsCmNSY implements Consumer {
  public final L8Command.Builder f$0;

  public _$$Lambda$e_at2u_WABSz_DlX_4jlQsCmNSY(L8Command.Builder builder) {
    this.f$0 = builder;
  }

  @Override
  public final void accept(Object integer) {
    // A value that is not an Integer fails the cast with ClassCastException.
    f$0.setMinApiLevel((Integer) integer);
  }
}
