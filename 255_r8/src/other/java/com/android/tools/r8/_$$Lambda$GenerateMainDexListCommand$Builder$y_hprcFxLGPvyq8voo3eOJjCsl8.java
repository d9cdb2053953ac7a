/*
 * Runnable that stores a GenerateMainDexListCommand.Builder and a List and gives both to a static
 * GenerateMainDexListCommand.Builder helper on run().
 */
package com.android.tools.r8;

import java.util.List;

// GenerateMainDexListCommand.Builder::_lambda$y_hprcFxLGPvyq8voo3eOJjCsl8
public final class _$$Lambda$GenerateMainDexListCommand$Builder$y_hprcFxLGPvyq8voo3eOJjCsl8 implements Runnable {

  public final GenerateMainDexListCommand.Builder f$0;
  public final List f$1;

  public _$$Lambda$GenerateMainDexListCommand$Builder$y_hprcFxLGPvyq8voo3eOJjCsl8(
      GenerateMainDexListCommand.Builder builder, List list) {
    this.f$0 = builder;
    this.f$1 = list;
  }

  @Override
  public final void run() {
    // Each run() repeats the call with the same builder and list.
    GenerateMainDexListCommand.Builder._lambda$y_hprcFxLGPvyq8voo3eOJjCsl8(f$0, f$1);
  }
}
