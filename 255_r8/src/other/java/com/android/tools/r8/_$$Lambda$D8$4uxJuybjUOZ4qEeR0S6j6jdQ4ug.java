/*
 * Implements a0.a for a D8 step: run() calls a static D8 helper with the e value, the m0 value and
 * the ExecutorService stored at construction.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.a0;
import com.android.tools.r8.utils.m0;

import java.util.concurrent.ExecutorService;

// D8::_lambda$4uxJuybjUOZ4qEeR0S6j6jdQ4ug
public final class _$$Lambda$D8$4uxJuybjUOZ4qEeR0S6j6jdQ4ug implements a0.a {
  public final com.android.tools.r8.utils.e f$0;
  public final m0 f$1;
  public final ExecutorService f$2;

  public _$$Lambda$D8$4uxJuybjUOZ4qEeR0S6j6jdQ4ug(com.android.tools.r8.utils.e arg, m0 timing, ExecutorService service) {
    this.f$0 = arg;
    this.f$1 = timing;
    this.f$2 = service;
  }

  @Override
  public final void run() {
    // The order e, m0, ExecutorService is fixed by the constructor; each run() repeats the call
    // with the same three objects.
    D8._lambda$4uxJuybjUOZ4qEeR0S6j6jdQ4ug(this.f$0, this.f$1, this.f$2);
  }
}
