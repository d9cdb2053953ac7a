/*
 * Consumer that casts each accepted value to Integer and passes it to setMinApiLevel on the stored
 * D8Command.Builder.
 */
package com.android.tools.r8;

import java.util.function.Consumer;

// D8Command.Builder::setMinApiLevel
public final class _$$Lambda$I259ybMSAmitzER7Wp_nMH1TfbY implements Consumer {
  public final D8Command.Builder f$0;

  public _$$Lambda$I259ybMSAmitzER7Wp_nMH1TfbY(D8Command.Builder builder) {
    this.f$0 = builder;
  }

  @Override
  public final void accept(Object integer) {
    // A value that is not an Integer fails the cast before the builder is called.
    f$0.setMinApiLevel((Integer) integer);
  }
}
