/*
 * Implements a0.a: on run(), a static D8 helper receives the e value, m0 value and ExecutorService
 * captured when this object was built.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.a0;
import com.android.tools.r8.utils.m0;

import java.util.concurrent.ExecutorService;

// D8::_lambda$N_vswU3PQK33u_8oblEybPAwyN4
public final class _$$Lambda$D8$N_vswU3PQK33u_8oblEybPAwyN4 implements a0.a {
  public final com.android.tools.r8.utils.e f$0;
  public final m0 f$1;
  public final ExecutorService f$2;

  public _$$Lambda$D8$N_vswU3PQK33u_8oblEybPAwyN4(com.android.tools.r8.utils.e arg, m0 timing, ExecutorService service) {
    this.f$0 = arg;
    this.f$1 = timing;
    this.f$2 = service;
  }

  @Override
  public final void run() {
    // Nothing is done at construction; all work starts here, in the helper.
    D8._lambda$N_vswU3PQK33u_8oblEybPAwyN4(this.f$0, this.f$1, this.f$2);
  }
}
