/*
 * Runnable that pairs an R8Command.Builder with a Path array and calls a static R8Command.Builder
 * helper with both when run.
 */
package com.android.tools.r8;

import java.nio.file.Path;

// R8Command.Builder::_lambda$vUu3B4wwzr3j9J82pni0yIMB8uA
public final class _$$Lambda$R8Command$Builder$vUu3B4wwzr3j9J82pni0yIMB8uA implements Runnable {

  public final R8Command.Builder f$0;
  public final Path[] f$1;

  public _$$Lambda$R8Command$Builder$vUu3B4wwzr3j9J82pni0yIMB8uA(R8Command.Builder builder,
      Path[] paths) {
    this.f$0 = builder;
    this.f$1 = paths;
  }

  @Override
  public final void run() {
    // Held by reference, so elements replaced in the array before run() are the ones the helper
    // sees.
    R8Command.Builder._lambda$vUu3B4wwzr3j9J82pni0yIMB8uA(f$0, f$1);
  }
}
