/*
 * Runnable that binds one Path to a BaseCommand.Builder and passes both to a static
 * BaseCommand.Builder helper when run() is called.
 */
package com.android.tools.r8;

import java.nio.file.Path;

// BaseCommand.Builder::_lambda$sqo2ZZ86I8RBpVVGEyGpJoJHWcI
public final class _$$Lambda$BaseCommand$Builder$sqo2ZZ86I8RBpVVGEyGpJoJHWcI implements Runnable {

  public final BaseCommand.Builder f$0;
  public final Path f$1;

  public _$$Lambda$BaseCommand$Builder$sqo2ZZ86I8RBpVVGEyGpJoJHWcI(BaseCommand.Builder builder,
      Path path) {
    this.f$0 = builder;
    this.f$1 = path;
  }

  @Override
  public final void run() {
    // The path is not resolved or checked here; whatever was given to the constructor reaches the
    // helper.
    BaseCommand.Builder._lambda$sqo2ZZ86I8RBpVVGEyGpJoJHWcI(f$0, f$1);
  }
}
