/*
 * Runnable that puts off a BaseCommand.Builder step: run() passes the builder and String array
 * stored at construction to a static helper on that builder class.
 */
package com.android.tools.r8;

// BaseCommand.Builder::_lambda$0US9V7962_csZp_tctWNt4STeLw
public final class _$$Lambda$BaseCommand$Builder$0US9V7962_csZp_tctWNt4STeLw implements Runnable {

  public final BaseCommand.Builder f$0;
  public final String[] f$1;

  public _$$Lambda$BaseCommand$Builder$0US9V7962_csZp_tctWNt4STeLw(BaseCommand.Builder builder,
      String[] args) {
    this.f$0 = builder;
    this.f$1 = args;
  }

  @Override
  public final void run() {
    // Until run() is called, nothing is done with the array or the builder.
    BaseCommand.Builder._lambda$0US9V7962_csZp_tctWNt4STeLw(f$0, f$1);
  }
}
