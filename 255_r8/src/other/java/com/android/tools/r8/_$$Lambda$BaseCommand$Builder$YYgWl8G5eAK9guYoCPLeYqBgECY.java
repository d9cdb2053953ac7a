/*
 * Runnable that stores a BaseCommand.Builder and a Collection and passes both to a static
 * BaseCommand.Builder helper when run() is called.
 */
package com.android.tools.r8;

import java.util.Collection;

// BaseCommand.Builder::_lambda$YYgWl8G5eAK9guYoCPLeYqBgECY
public final class _$$Lambda$BaseCommand$Builder$YYgWl8G5eAK9guYoCPLeYqBgECY implements Runnable {

  public final BaseCommand.Builder f$0;
  public final Collection f$1;

  public _$$Lambda$BaseCommand$Builder$YYgWl8G5eAK9guYoCPLeYqBgECY(BaseCommand.Builder builder,
      Collection collection) {
    this.f$0 = builder;
    this.f$1 = collection;
  }

  @Override
  public final void run() {
    // The helper gets the same collection object that was passed to the constructor, and it is not
    // read before this call.
    BaseCommand.Builder._lambda$YYgWl8G5eAK9guYoCPLeYqBgECY(f$0, f$1);
  }
}
