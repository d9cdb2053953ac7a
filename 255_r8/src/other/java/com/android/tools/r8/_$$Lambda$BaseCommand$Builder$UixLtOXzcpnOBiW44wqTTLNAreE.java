/*
 * Runnable that binds a BaseCommand.Builder, a byte array and an Origin, then on run() passes all
 * three, in that order, to a static BaseCommand.Builder helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.origin.Origin;

// BaseCommand.Builder::_lambda$UixLtOXzcpnOBiW44wqTTLNAreE
public final class _$$Lambda$BaseCommand$Builder$UixLtOXzcpnOBiW44wqTTLNAreE implements Runnable {

  public final BaseCommand.Builder f$0;
  /**
   * The array is stored by reference, so its contents at the time of run(), not at construction,
   * are what the helper gets.
   */
  public final byte[] f$1;
  public final Origin f$2;

  public _$$Lambda$BaseCommand$Builder$UixLtOXzcpnOBiW44wqTTLNAreE(BaseCommand.Builder builder,
      byte[] bytes, Origin origin) {
    this.f$0 = builder;
    this.f$1 = bytes;
    this.f$2 = origin;
  }

  @Override
  public final void run() {
    BaseCommand.Builder._lambda$UixLtOXzcpnOBiW44wqTTLNAreE(f$0, f$1, f$2);
  }
}
