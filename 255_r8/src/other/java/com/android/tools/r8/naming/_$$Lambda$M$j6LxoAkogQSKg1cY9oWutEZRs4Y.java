/*
 * Predicate over Strings bound to an M and another Predicate; test hands all three to a static
 * helper on M and returns its answer.
 */
package com.android.tools.r8.naming;

import java.util.function.Predicate;

public final class _$$Lambda$M$j6LxoAkogQSKg1cY9oWutEZRs4Y implements Predicate {
  public final /* synthetic */ M f$0;
  public final /* synthetic */ Predicate f$1;

  public /* synthetic */ _$$Lambda$M$j6LxoAkogQSKg1cY9oWutEZRs4Y(M owner, Predicate predicate) {
    this.f$0 = owner;
    this.f$1 = predicate;
  }

  public final boolean test(Object obj) {
    // The wrapped predicate is passed along rather than applied here, so whether and how it is
    // consulted rests with the helper.
    return M._lambda$j6LxoAkogQSKg1cY9oWutEZRs4Y(this.f$0, this.f$1, (String) obj);
  }
}
