/*
 * Implements a0.a so an R8 step can be run later: run() calls a static R8 helper with the stored e
 * value, m0 value and ExecutorService.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.a0;
import com.android.tools.r8.utils.m0;

import java.util.concurrent.ExecutorService;

// R8::_lambda$xRly_MNE6NzI3GS7BZ9fv2j2DMg
public final class _$$Lambda$R8$xRly_MNE6NzI3GS7BZ9fv2j2DMg implements a0.a {
  public final com.android.tools.r8.utils.e f$0;
  public final m0 f$1;
  public final ExecutorService f$2;

  public _$$Lambda$R8$xRly_MNE6NzI3GS7BZ9fv2j2DMg(com.android.tools.r8.utils.e arg, m0 timing, ExecutorService service) {
    this.f$0 = arg;
    this.f$1 = timing;
    this.f$2 = service;
  }

  @Override
  public final void run() {
    // No field changes between calls, so a second run() repeats the call with identical arguments.
    R8._lambda$xRly_MNE6NzI3GS7BZ9fv2j2DMg(this.f$0, this.f$1, this.f$2);
  }
}
