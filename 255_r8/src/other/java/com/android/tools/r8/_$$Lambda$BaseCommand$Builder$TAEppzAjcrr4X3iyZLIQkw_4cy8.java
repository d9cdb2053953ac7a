/*
 * Runnable that holds a BaseCommand.Builder and a Collection and, on run(), hands both to a static
 * BaseCommand.Builder helper.
 */
package com.android.tools.r8;

import java.util.Collection;

// BaseCommand.Builder::_lambda$TAEppzAjcrr4X3iyZLIQkw_4cy8
public final class _$$Lambda$BaseCommand$Builder$TAEppzAjcrr4X3iyZLIQkw_4cy8 implements Runnable {

  public final BaseCommand.Builder f$0;
  /**
   * Kept by reference and not read here, so changes made to the collection before run() reach the
   * helper.
   */
  public final Collection f$1;

  public _$$Lambda$BaseCommand$Builder$TAEppzAjcrr4X3iyZLIQkw_4cy8(BaseCommand.Builder builder,
      Collection collection) {
    this.f$0 = builder;
    this.f$1 = collection;
  }

  @Override
  public final void run() {
    BaseCommand.Builder._lambda$TAEppzAjcrr4X3iyZLIQkw_4cy8(f$0, f$1);
  }
}
