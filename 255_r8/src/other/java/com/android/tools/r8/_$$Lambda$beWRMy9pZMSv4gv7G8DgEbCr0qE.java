/*
 * Consumer that writes each accepted String as its own line to the PrintStream stored at
 * construction.
 */
package com.android.tools.r8;

import java.io.PrintStream;
import java.util.function.Consumer;

// PrintStream::println
public final class _$$Lambda$beWRMy9pZMSv4gv7G8DgEbCr0qE implements Consumer {
  public final PrintStream f$0;

  public _$$Lambda$beWRMy9pZMSv4gv7G8DgEbCr0qE(PrintStream stream) {
    this.f$0 = stream;
  }

  @Override
  public final void accept(Object string) {
    // The cast to String makes any other type fail with ClassCastException instead of being
    // printed through its toString.
    this.f$0.println((String) string);
  }
}
