/*
 * Runnable that puts off one BaseCommand.Builder step over a Collection: run() calls the static
 * helper with the builder and collection taken at construction.
 */
package com.android.tools.r8;

import java.util.Collection;

// BaseCommand.Builder::_lambda$U5BNs_tKhvVNLFIsVha02Ru_3bo
public final class _$$Lambda$BaseCommand$Builder$U5BNs_tKhvVNLFIsVha02Ru_3bo implements Runnable {

  public final BaseCommand.Builder f$0;
  public final Collection f$1;

  public _$$Lambda$BaseCommand$Builder$U5BNs_tKhvVNLFIsVha02Ru_3bo(BaseCommand.Builder builder,
      Collection collection) {
    this.f$0 = builder;
    this.f$1 = collection;
  }

  @Override
  public final void run() {
    // Each call repeats the helper with the same builder and collection; nothing here stops a
    // second call.
    BaseCommand.Builder._lambda$U5BNs_tKhvVNLFIsVha02Ru_3bo(f$0, f$1);
  }
}
