/*
 * Consumer that calls a static helper of M with the G.a held since construction and each accepted
 * item cast to S.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Consumer;

public final class _$$Lambda$M$AuU6yHJykNAua6PB_9XSSbslzbQ implements Consumer {
  public final G.a f$0;

  public _$$Lambda$M$AuU6yHJykNAua6PB_9XSSbslzbQ(G.a entry) {
    f$0 = entry;
  }

  @Override public final void accept(Object p1) {
    M._lambda$AuU6yHJykNAua6PB_9XSSbslzbQ(f$0, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
