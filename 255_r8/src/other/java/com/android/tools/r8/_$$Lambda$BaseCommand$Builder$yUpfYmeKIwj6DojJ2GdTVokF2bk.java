/*
 * Runnable that binds a boolean to a BaseCommand.Builder and passes both to a static
 * BaseCommand.Builder helper when run.
 */
package com.android.tools.r8;

// BaseCommand.Builder::_lambda$yUpfYmeKIwj6DojJ2GdTVokF2bk
public final class _$$Lambda$BaseCommand$Builder$yUpfYmeKIwj6DojJ2GdTVokF2bk implements Runnable {

  public final BaseCommand.Builder f$0;
  /**
   * A primitive stored by value, so later changes to the caller's variable do not affect what
   * run() passes.
   */
  public final boolean f$1;

  public _$$Lambda$BaseCommand$Builder$yUpfYmeKIwj6DojJ2GdTVokF2bk(BaseCommand.Builder builder,
      boolean flag) {
    this.f$0 = builder;
    this.f$1 = flag;
  }

  @Override
  public final void run() {
    BaseCommand.Builder._lambda$yUpfYmeKIwj6DojJ2GdTVokF2bk(f$0, f$1);
  }
}
