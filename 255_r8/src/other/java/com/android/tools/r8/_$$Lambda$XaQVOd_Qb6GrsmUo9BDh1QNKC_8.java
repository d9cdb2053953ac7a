/*
 * Consumer that casts each accepted value to Diagnostic and reports it through error on the
 * L8Command.Builder stored at construction.
 */
package com.android.tools.r8;

import java.util.function.Consumer;

// L8Command.Builder::error
public final class _$$Lambda$XaQVOd_Qb6GrsmUo9BDh1QNKC_8 implements Consumer {
  public final L8Command.Builder f$0;

  public _$$Lambda$XaQVOd_Qb6GrsmUo9BDh1QNKC_8(L8Command.Builder builder) {
    this.f$0 = builder;
  }

  @Override
  public final void accept(Object diagnosticsMessage) {
    // A value that is not a Diagnostic fails the cast before error is called.
    f$0.error((Diagnostic) diagnosticsMessage);
  }
}
