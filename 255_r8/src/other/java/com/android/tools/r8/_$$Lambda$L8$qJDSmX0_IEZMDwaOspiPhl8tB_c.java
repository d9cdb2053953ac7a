/*
 * Implements a0.a for an L8 step: run() calls a static L8 helper with the m0 value, the e value
 * and the ExecutorService stored at construction.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.a0;
import com.android.tools.r8.utils.m0;

import java.util.concurrent.ExecutorService;

// L8::_lambda$qJDSmX0_IEZMDwaOspiPhl8tB_c
public final class _$$Lambda$L8$qJDSmX0_IEZMDwaOspiPhl8tB_c implements a0.a {
  public final m0 f$0;
  public final com.android.tools.r8.utils.e f$1;
  public final ExecutorService f$2;

  public _$$Lambda$L8$qJDSmX0_IEZMDwaOspiPhl8tB_c(m0 timing, com.android.tools.r8.utils.e appInfo, ExecutorService service) {
    this.f$0 = timing;
    this.f$1 = appInfo;
    this.f$2 = service;
  }

  @Override
  public final void run() {
    // The order here is m0 first, then e, which differs from the D8 steps that pass e first; each
    // run() repeats the call unchanged.
    L8._lambda$qJDSmX0_IEZMDwaOspiPhl8tB_c(this.f$0, this.f$1, this.f$2);
  }
}
