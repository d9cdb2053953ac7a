/*
 * Runnable that stores a BaseCommand.Builder and a Collection and calls a static
 * BaseCommand.Builder helper with both on each run().
 */
package com.android.tools.r8;

import java.util.Collection;

// BaseCommand.Builder::_lambda$tI_gtCijAWXQxxZlZGT6JtvBPyI
public final class _$$Lambda$BaseCommand$Builder$tI_gtCijAWXQxxZlZGT6JtvBPyI implements Runnable {

  public final BaseCommand.Builder f$0;
  /**
   * Kept by reference, so additions to the collection after construction but before run() are seen
   * by the helper.
   */
  public final Collection f$1;

  public _$$Lambda$BaseCommand$Builder$tI_gtCijAWXQxxZlZGT6JtvBPyI(BaseCommand.Builder builder,
      Collection collection) {
    this.f$0 = builder;
    this.f$1 = collection;
  }

  @Override
  public final void run() {
    BaseCommand.Builder._lambda$tI_gtCijAWXQxxZlZGT6JtvBPyI(f$0, f$1);
  }
}
