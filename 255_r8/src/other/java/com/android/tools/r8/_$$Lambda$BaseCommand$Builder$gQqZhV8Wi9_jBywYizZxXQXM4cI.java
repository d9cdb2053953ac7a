/*
 * Runnable that pairs a BaseCommand.Builder with an array of Path values and passes both to a
 * static BaseCommand.Builder helper when run.
 */
package com.android.tools.r8;

import java.nio.file.Path;

// BaseCommand.Builder::_lambda$gQqZhV8Wi9_jBywYizZxXQXM4cI
public final class _$$Lambda$BaseCommand$Builder$gQqZhV8Wi9_jBywYizZxXQXM4cI implements Runnable {

  public final BaseCommand.Builder f$0;
  /**
   * Held by reference, so elements replaced in the array before run() are the ones the helper
   * sees.
   */
  public final Path[] f$1;

  public _$$Lambda$BaseCommand$Builder$gQqZhV8Wi9_jBywYizZxXQXM4cI(BaseCommand.Builder builder,
      Path[] paths) {
    this.f$0 = builder;
    this.f$1 = paths;
  }

  @Override
  public final void run() {
    BaseCommand.Builder._lambda$gQqZhV8Wi9_jBywYizZxXQXM4cI(f$0, f$1);
  }
}
