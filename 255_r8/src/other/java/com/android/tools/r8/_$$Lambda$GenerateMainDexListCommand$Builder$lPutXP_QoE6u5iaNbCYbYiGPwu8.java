/*
 * Runnable that binds a Path array to a GenerateMainDexListCommand.Builder and calls a static
 * helper on that builder class with both when run.
 */
package com.android.tools.r8;

import java.nio.file.Path;

// GenerateMainDexListCommand.Builder::_lambda$lPutXP_QoE6u5iaNbCYbYiGPwu8
public final class _$$Lambda$GenerateMainDexListCommand$Builder$lPutXP_QoE6u5iaNbCYbYiGPwu8 implements Runnable {

  public final GenerateMainDexListCommand.Builder f$0;
  public final Path[] f$1;

  public _$$Lambda$GenerateMainDexListCommand$Builder$lPutXP_QoE6u5iaNbCYbYiGPwu8(
      GenerateMainDexListCommand.Builder builder, Path[] paths) {
    this.f$0 = builder;
    this.f$1 = paths;
  }

  @Override
  public final void run() {
    // The array is passed as-is; it is not checked for null or empty here.
    GenerateMainDexListCommand.Builder._lambda$lPutXP_QoE6u5iaNbCYbYiGPwu8(f$0, f$1);
  }
}
