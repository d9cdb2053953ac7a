/*
 * Consumer of Path values: each accepted object is cast to Path and passed, after the stored
 * BaseCommand.Builder, to a static BaseCommand.Builder helper.
 */
package com.android.tools.r8;

import java.nio.file.Path;
import java.util.function.Consumer;

// BaseCommand.Builder::_lambda$HHVpFUBINo4MPOU31RPiFTnuBvE
public final class _$$Lambda$BaseCommand$Builder$HHVpFUBINo4MPOU31RPiFTnuBvE implements Consumer {

  public final BaseCommand.Builder f$0;

  public _$$Lambda$BaseCommand$Builder$HHVpFUBINo4MPOU31RPiFTnuBvE(BaseCommand.Builder builder) {
    this.f$0 = builder;
  }

  @Override
  public final void accept(Object arg) {
    // Any argument that is not a Path fails the cast with ClassCastException before the helper
    // runs.
    BaseCommand.Builder._lambda$HHVpFUBINo4MPOU31RPiFTnuBvE(f$0, (Path) arg);
  }
}
