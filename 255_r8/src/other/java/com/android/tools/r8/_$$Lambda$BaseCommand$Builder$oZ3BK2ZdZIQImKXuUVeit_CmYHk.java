/*
 * Runnable that keeps a BaseCommand.Builder and a Path array and, on run(), calls a static
 * BaseCommand.Builder helper with both.
 */
package com.android.tools.r8;

import java.nio.file.Path;

// BaseCommand.Builder::_lambda$oZ3BK2ZdZIQImKXuUVeit_CmYHk
public final class _$$Lambda$BaseCommand$Builder$oZ3BK2ZdZIQImKXuUVeit_CmYHk implements Runnable {

  public final BaseCommand.Builder f$0;
  public final Path[] f$1;

  public _$$Lambda$BaseCommand$Builder$oZ3BK2ZdZIQImKXuUVeit_CmYHk(BaseCommand.Builder builder,
      Path[] paths) {
    this.f$0 = builder;
    this.f$1 = paths;
  }

  @Override
  public final void run() {
    // The call happens on every run(); the stored array is passed as-is, without any check for
    // null or empty.
    BaseCommand.Builder._lambda$oZ3BK2ZdZIQImKXuUVeit_CmYHk(f$0, f$1);
  }
}
