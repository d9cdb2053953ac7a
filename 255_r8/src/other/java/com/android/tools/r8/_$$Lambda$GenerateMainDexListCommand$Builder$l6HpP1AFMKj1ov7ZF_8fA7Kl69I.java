/*
 * Runnable that stores a GenerateMainDexListCommand.Builder, a List and an Origin and passes them,
 * in that order, to a static GenerateMainDexListCommand.Builder helper on run().
 */
package com.android.tools.r8;

import com.android.tools.r8.origin.Origin;

import java.util.List;

// GenerateMainDexListCommand.Builder::_lambda$l6HpP1AFMKj1ov7ZF_8fA7Kl69I
public final class _$$Lambda$GenerateMainDexListCommand$Builder$l6HpP1AFMKj1ov7ZF_8fA7Kl69I implements Runnable {

  public final GenerateMainDexListCommand.Builder f$0;
  /**
   * The raw List is kept by reference, so changes to it before run() reach the helper.
   */
  public final List f$1;
  public final Origin f$2;

  public _$$Lambda$GenerateMainDexListCommand$Builder$l6HpP1AFMKj1ov7ZF_8fA7Kl69I(
      GenerateMainDexListCommand.Builder builder, List list, Origin origin) {
    this.f$0 = builder;
    this.f$1 = list;
    this.f$2 = origin;
  }

  @Override
  public final void run() {
    GenerateMainDexListCommand.Builder._lambda$l6HpP1AFMKj1ov7ZF_8fA7Kl69I(f$0, f$1, f$2);
  }
}
