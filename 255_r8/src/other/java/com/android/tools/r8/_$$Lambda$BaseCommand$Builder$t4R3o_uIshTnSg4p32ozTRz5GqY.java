/*
 * Runnable holding a BaseCommand.Builder and a ClassFileResourceProvider; run() passes the pair to
 * a static BaseCommand.Builder helper.
 */
package com.android.tools.r8;

// BaseCommand.Builder::_lambda$t4R3o_uIshTnSg4p32ozTRz5GqY
public final class _$$Lambda$BaseCommand$Builder$t4R3o_uIshTnSg4p32ozTRz5GqY implements Runnable {

  public final BaseCommand.Builder f$0;
  public final ClassFileResourceProvider f$1;

  public _$$Lambda$BaseCommand$Builder$t4R3o_uIshTnSg4p32ozTRz5GqY(BaseCommand.Builder builder,
      ClassFileResourceProvider provider) {
    this.f$0 = builder;
    this.f$1 = provider;
  }

  @Override
  public final void run() {
    // Each run() call repeats the helper with the same builder and provider.
    BaseCommand.Builder._lambda$t4R3o_uIshTnSg4p32ozTRz5GqY(f$0, f$1);
  }
}
