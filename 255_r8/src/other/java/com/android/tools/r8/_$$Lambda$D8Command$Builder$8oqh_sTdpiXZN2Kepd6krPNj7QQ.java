/*
 * Runnable that binds a D8Command.Builder, a byte array and an Origin and passes them in that
 * order to a static D8Command.Builder helper when run.
 */
package com.android.tools.r8;

import com.android.tools.r8.origin.Origin;

// D8Command.Builder::_lambda$8oqh_sTdpiXZN2Kepd6krPNj7QQ
public final class _$$Lambda$D8Command$Builder$8oqh_sTdpiXZN2Kepd6krPNj7QQ implements Runnable {

  public final D8Command.Builder f$0;
  /**
   * Held by reference, so the array's contents when run() is called are what the helper receives.
   */
  public final byte[] f$1;
  public final Origin f$2;

  public _$$Lambda$D8Command$Builder$8oqh_sTdpiXZN2Kepd6krPNj7QQ(D8Command.Builder builder,
      byte[] bytes, Origin origin) {
    this.f$0 = builder;
    this.f$1 = bytes;
    this.f$2 = origin;
  }

  @Override
  public final void run() {
    D8Command.Builder._lambda$8oqh_sTdpiXZN2Kepd6krPNj7QQ(f$0, f$1, f$2);
  }
}
