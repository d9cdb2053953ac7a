/*
 * Implements a0.a so a D8 step can be run later: run() passes the stored e value, m0 value and
 * ExecutorService to a static D8 helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.a0;
import com.android.tools.r8.utils.m0;

import java.util.concurrent.ExecutorService;

// D8::_lambda$Gs7Wa_e_fhejvxeYL8TI0nkNiPI
public final class _$$Lambda$D8$Gs7Wa_e_fhejvxeYL8TI0nkNiPI implements a0.a {
  public final com.android.tools.r8.utils.e f$0;
  public final m0 f$1;
  public final ExecutorService f$2;

  public _$$Lambda$D8$Gs7Wa_e_fhejvxeYL8TI0nkNiPI(com.android.tools.r8.utils.e arg, m0 timing, ExecutorService service) {
    this.f$0 = arg;
    this.f$1 = timing;
    this.f$2 = service;
  }

  @Override
  public final void run() {
    // No field changes between calls, so a second run() invokes the helper again with identical
    // arguments.
    D8._lambda$Gs7Wa_e_fhejvxeYL8TI0nkNiPI(this.f$0, this.f$1, this.f$2);
  }
}
