/*
 * Runnable that binds a Path array to an R8Command.Builder and calls a static helper on that
 * builder class with both when run.
 */
package com.android.tools.r8;

import java.nio.file.Path;

// R8Command.Builder::_lambda$q1sIoZOlc1u5AhMI_iJx2lcViuU
public final class _$$Lambda$R8Command$Builder$q1sIoZOlc1u5AhMI_iJx2lcViuU implements Runnable {

  public final R8Command.Builder f$0;
  public final Path[] f$1;

  public _$$Lambda$R8Command$Builder$q1sIoZOlc1u5AhMI_iJx2lcViuU(R8Command.Builder builder, Path[] paths) {
    this.f$0 = builder;
    this.f$1 = paths;
  }

  @Override
  public final void run() {
    // The array is passed as-is; no null or empty check happens here.
    R8Command.Builder._lambda$q1sIoZOlc1u5AhMI_iJx2lcViuU(f$0, f$1);
  }
}
