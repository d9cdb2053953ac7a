/*
 * Runnable that stores an R8Command.Builder and a Collection and passes both to a static
 * R8Command.Builder helper when run.
 */
package com.android.tools.r8;

import java.util.Collection;

// R8Command.Builder::_lambda$4TigJ57aenDxy9f5KIEiOQtvR0Y
public final class _$$Lambda$R8Command$Builder$4TigJ57aenDxy9f5KIEiOQtvR0Y implements Runnable {

  public final R8Command.Builder f$0;
  public final Collection f$1;

  public _$$Lambda$R8Command$Builder$4TigJ57aenDxy9f5KIEiOQtvR0Y(R8Command.Builder builder,
      Collection collection) {
    this.f$0 = builder;
    this.f$1 = collection;
  }

  @Override
  public final void run() {
    // The collection is not read before this call, so changes made to it before run() reach the
    // helper.
    R8Command.Builder._lambda$4TigJ57aenDxy9f5KIEiOQtvR0Y(f$0, f$1);
  }
}
