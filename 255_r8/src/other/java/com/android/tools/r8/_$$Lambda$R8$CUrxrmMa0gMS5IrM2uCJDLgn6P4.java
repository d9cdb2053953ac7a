/*
 * Implements a0.a for an R8 step: run() passes the e value, the m0 value and the ExecutorService
 * stored at construction to a static R8 helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.a0;
import com.android.tools.r8.utils.m0;

import java.util.concurrent.ExecutorService;

// R8::_lambda$CUrxrmMa0gMS5IrM2uCJDLgn6P4
public final class _$$Lambda$R8$CUrxrmMa0gMS5IrM2uCJDLgn6P4 implements a0.a {
  public final com.android.tools.r8.utils.e f$0;
  public final m0 f$1;
  public final ExecutorService f$2;

  public _$$Lambda$R8$CUrxrmMa0gMS5IrM2uCJDLgn6P4(com.android.tools.r8.utils.e arg, m0 timing, ExecutorService service) {
    this.f$0 = arg;
    this.f$1 = timing;
    this.f$2 = service;
  }

  @Override
  public final void run() {
    // Each run() repeats the helper call with the same three objects in the order e, m0,
    // ExecutorService.
    R8._lambda$CUrxrmMa0gMS5IrM2uCJDLgn6P4(this.f$0, this.f$1, this.f$2);
  }
}
