/*
 * Implements a0.b by passing the stored argument array to a static L8 helper on each run().
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.a0;

// L8::_lambda$DuQNDT9z_HHGDt2DCFaj_x6ahGE
public final class _$$Lambda$L8$DuQNDT9z_HHGDt2DCFaj_x6ahGE implements a0.b {
  public final String[] f$0;

  public _$$Lambda$L8$DuQNDT9z_HHGDt2DCFaj_x6ahGE(String[] args) {
    this.f$0 = args;
  }

  @Override
  public final void run() {
    // The array is passed as given; no null or length check happens here.
    L8._lambda$DuQNDT9z_HHGDt2DCFaj_x6ahGE(f$0);
  }
}
