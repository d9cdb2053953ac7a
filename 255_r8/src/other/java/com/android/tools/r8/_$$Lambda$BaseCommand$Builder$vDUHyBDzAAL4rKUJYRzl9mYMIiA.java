/*
 * Runnable that puts off a BaseCommand.Builder step over a Collection until run(), which calls the
 * static helper with the stored builder and collection.
 */
package com.android.tools.r8;

import java.util.Collection;

// BaseCommand.Builder::_lambda$vDUHyBDzAAL4rKUJYRzl9mYMIiA
public final class _$$Lambda$BaseCommand$Builder$vDUHyBDzAAL4rKUJYRzl9mYMIiA implements Runnable {

  public final BaseCommand.Builder f$0;
  public final Collection f$1;

  public _$$Lambda$BaseCommand$Builder$vDUHyBDzAAL4rKUJYRzl9mYMIiA(BaseCommand.Builder builder,
      Collection collection) {
    this.f$0 = builder;
    this.f$1 = collection;
  }

  @Override
  public final void run() {
    // Argument order is builder first, then collection, as given to the constructor.
    BaseCommand.Builder._lambda$vDUHyBDzAAL4rKUJYRzl9mYMIiA(f$0, f$1);
  }
}
