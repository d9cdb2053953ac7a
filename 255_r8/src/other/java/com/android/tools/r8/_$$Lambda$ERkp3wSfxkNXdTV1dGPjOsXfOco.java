/*
 * Consumer that casts each accepted value to Diagnostic and reports it through error on the
 * D8Command.Builder stored at construction.
 */
package com.android.tools.r8;

import java.util.function.Consumer;

// D8Command.Builder::error
public final class _$$Lambda$ERkp3wSfxkNXdTV1dGPjOsXfOco implements Consumer {
  public final D8Command.Builder f$0;

  public _$$Lambda$ERkp3wSfxkNXdTV1dGPjOsXfOco(D8Command.Builder builder) {
    this.f$0 = builder;
  }

  @Override
  public final void accept(Object diagnosticsMessage) {
    // A value that is not a Diagnostic fails the cast with ClassCastException.
    f$0.error((Diagnostic) diagnosticsMessage);
  }
}
