/*
 * Runnable that stores an R8Command.Builder, a List and an Origin and, when run, hands all three
 * to a static R8Command.Builder helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.origin.Origin;

import java.util.List;

// R8Command.Builder::_lambda$pIJsyvtG0PiTDX2TccZutafIGwM
public final class _$$Lambda$R8Command$Builder$pIJsyvtG0PiTDX2TccZutafIGwM implements Runnable {

  public final R8Command.Builder f$0;
  public final List f$1;
  public final Origin f$2;

  public _$$Lambda$R8Command$Builder$pIJsyvtG0PiTDX2TccZutafIGwM(R8Command.Builder builder, List list,
      Origin origin) {
    this.f$0 = builder;
    this.f$1 = list;
    this.f$2 = origin;
  }

  @Override
  public final void run() {
    // Each run() repeats the call with the same builder, list and origin.
    R8Command.Builder._lambda$pIJsyvtG0PiTDX2TccZutafIGwM(f$0, f$1, f$2);
  }
}
