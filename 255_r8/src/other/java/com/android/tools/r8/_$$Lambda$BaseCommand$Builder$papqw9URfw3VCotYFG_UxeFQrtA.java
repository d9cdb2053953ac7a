/*
 * Runnable that stores a BaseCommand.Builder and a ClassFileResourceProvider and gives both to a
 * static BaseCommand.Builder helper when run.
 */
package com.android.tools.r8;

// BaseCommand.Builder::_lambda$papqw9URfw3VCotYFG_UxeFQrtA
public final class _$$Lambda$BaseCommand$Builder$papqw9URfw3VCotYFG_UxeFQrtA implements Runnable {

  public final BaseCommand.Builder f$0;
  public final ClassFileResourceProvider f$1;

  public _$$Lambda$BaseCommand$Builder$papqw9URfw3VCotYFG_UxeFQrtA(BaseCommand.Builder builder,
      ClassFileResourceProvider provider) {
    this.f$0 = builder;
    this.f$1 = provider;
  }

  @Override
  public final void run() {
    // The provider is passed through unchanged; it is not queried here, so no class data is read
    // before this call.
    BaseCommand.Builder._lambda$papqw9URfw3VCotYFG_UxeFQrtA(f$0, f$1);
  }
}
