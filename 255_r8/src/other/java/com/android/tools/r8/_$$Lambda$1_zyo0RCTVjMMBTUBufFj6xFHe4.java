/*
 * Consumer that casts each accepted value to Integer and hands it to setMinApiLevel on the
 * R8Command.Builder stored at construction.
 */
package com.android.tools.r8;

import java.util.function.Consumer;

// R8Command.Builder::setMinApiLevel
public final class _$$Lambda$1_zyo0RCTVjMMBTUBufFj6xFHe4 implements Consumer {
  public final R8Command.Builder f$0;

  public _$$Lambda$1_zyo0RCTVjMMBTUBufFj6xFHe4(R8Command.Builder builder) {
    this.f$0 = builder;
  }

  @Override
  public final void accept(Object integer) {
    // A value that is not an Integer fails the cast with ClassCastException before the builder is
    // reached.
    f$0.setMinApiLevel((Integer) integer);
  }
}
