/*
 * Consumer that casts each accepted object to p1.b and passes it, after two Consumers stored at
 * construction, to a static R8Command.Builder helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.shaking.p1;

import java.util.function.Consumer;

// R8Command.Builder::_lambda$u4WGAEoMykpNugUK6W7JCESyCLU
public final class _$$Lambda$R8Command$Builder$u4WGAEoMykpNugUK6W7JCESyCLU implements Consumer {
  public final Consumer f$0;
  public final Consumer f$1;

  public _$$Lambda$R8Command$Builder$u4WGAEoMykpNugUK6W7JCESyCLU(Consumer consumer, Consumer consumer2) {
    this.f$0 = consumer;
    this.f$1 = consumer2;
  }

  @Override
  public final void accept(Object configurationBuilder) {
    // Both stored Consumers have the same raw type, so their order must match the helper's
    // parameters; a swap compiles without error.
    R8Command.Builder._lambda$u4WGAEoMykpNugUK6W7JCESyCLU(this.f$0, this.f$1, (p1.b) configurationBuilder);
  }
}
