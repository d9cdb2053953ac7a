/*
 * Runnable that binds an R8Command.Builder, a List and an Origin and passes them in that order to
 * a static R8Command.Builder helper on run().
 */
package com.android.tools.r8;

import com.android.tools.r8.origin.Origin;

import java.util.List;

// R8Command.Builder::_lambda$YZTNhds8BHaFedYBgr2VZ2r6WZ8
public final class _$$Lambda$R8Command$Builder$YZTNhds8BHaFedYBgr2VZ2r6WZ8 implements Runnable {

  public final R8Command.Builder f$0;
  /**
   * The raw List is kept by reference, so its contents at run time are what the helper gets.
   */
  public final List f$1;
  public final Origin f$2;

  public _$$Lambda$R8Command$Builder$YZTNhds8BHaFedYBgr2VZ2r6WZ8(R8Command.Builder builder, List list,
      Origin origin) {
    this.f$0 = builder;
    this.f$1 = list;
    this.f$2 = origin;
  }

  @Override
  public final void run() {
    R8Command.Builder._lambda$YZTNhds8BHaFedYBgr2VZ2r6WZ8(f$0, f$1, f$2);
  }
}
