/*
 * Implements a0.a for an R8 step: run() calls a static R8 helper with the R8Command, the m0 value
 * and the ExecutorService stored at construction.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.a0;
import com.android.tools.r8.utils.m0;

import java.util.concurrent.ExecutorService;

// R8::_lambda$fxGvwXjA6YsZZiu2ZYQI7Jm_1bY
public final class _$$Lambda$R8$fxGvwXjA6YsZZiu2ZYQI7Jm_1bY implements a0.a {
  public final R8Command f$0;
  public final m0 f$1;
  public final ExecutorService f$2;

  public _$$Lambda$R8$fxGvwXjA6YsZZiu2ZYQI7Jm_1bY(R8Command command, m0 timing, ExecutorService service) {
    this.f$0 = command;
    this.f$1 = timing;
    this.f$2 = service;
  }

  @Override
  public final void run() {
    // Each run() call repeats the helper with the same command, m0 value and service.
    R8._lambda$fxGvwXjA6YsZZiu2ZYQI7Jm_1bY(this.f$0, this.f$1, this.f$2);
  }
}
