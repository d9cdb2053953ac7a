/*
 * Runnable that captures a BaseCommand.Builder, a byte array and an Origin and, on run(), forwards
 * them in that order to a static BaseCommand.Builder helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.origin.Origin;

// BaseCommand.Builder::_lambda$qAO4sMUC6PVTRaeGjYzeuahpKMI
public final class _$$Lambda$BaseCommand$Builder$qAO4sMUC6PVTRaeGjYzeuahpKMI implements Runnable {

  public final BaseCommand.Builder f$0;
  /**
   * Only the reference is stored, so any writes to the array before run() change what the helper
   * receives.
   */
  public final byte[] f$1;
  public final Origin f$2;

  public _$$Lambda$BaseCommand$Builder$qAO4sMUC6PVTRaeGjYzeuahpKMI(BaseCommand.Builder builder,
      byte[] bytes, Origin origin) {
    this.f$0 = builder;
    this.f$1 = bytes;
    this.f$2 = origin;
  }

  @Override
  public final void run() {
    BaseCommand.Builder._lambda$qAO4sMUC6PVTRaeGjYzeuahpKMI(f$0, f$1, f$2);
  }
}
