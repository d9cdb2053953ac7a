/*
 * Consumer that casts each accepted value to Diagnostic and reports it through error on the stored
 * R8Command.Builder.
 */
package com.android.tools.r8;

import java.util.function.Consumer;

// R8Command.Builder::error
public final class _$$Lambda$IriH9yYkACp4ZO6MuvlHESpYcQc implements Consumer {
  public final R8Command.Builder f$0;

  public _$$Lambda$IriH9yYkACp4ZO6MuvlHESpYcQc(R8Command.Builder builder) {
    this.f$0 = builder;
  }

  @Override
  public final void accept(Object diagnosticsMessage) {
    // A value that is not a Diagnostic fails the cast with ClassCastException.
    f$0.error((Diagnostic) diagnosticsMessage);
  }
}
