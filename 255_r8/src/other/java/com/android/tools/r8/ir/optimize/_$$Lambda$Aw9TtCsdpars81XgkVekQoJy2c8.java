/*
 * Function that submits each Runnable it receives to the captured ExecutorService and returns the
 * resulting Future, which the caller can use to wait for the task.
 */
package com.android.tools.r8.ir.optimize;

import java.util.concurrent.ExecutorService;
import java.util.function.Function;

public final class _$$Lambda$Aw9TtCsdpars81XgkVekQoJy2c8 implements java.util.function.Function {
  public final ExecutorService f$0;
  public _$$Lambda$Aw9TtCsdpars81XgkVekQoJy2c8(ExecutorService executor) {
    this.f$0 = executor;
  }

  @Override
  public final Object apply(Object runnable) {
    // Submit throws RejectedExecutionException if the executor cannot accept the task, for example
    // after shutdown.
    return f$0.submit((Runnable) runnable);
  }
}
