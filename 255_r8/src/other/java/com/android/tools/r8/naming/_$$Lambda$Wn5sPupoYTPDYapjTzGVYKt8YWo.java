/*
 * Predicate that casts each argument to the a type and returns the answer of the d method on a
 * captured Y instance.
 */
package com.android.tools.r8.naming;

import java.util.function.Predicate;

public final class _$$Lambda$Wn5sPupoYTPDYapjTzGVYKt8YWo implements Predicate {
  public final /* synthetic */ com.android.tools.r8.utils.Y f$0;

  public /* synthetic */ _$$Lambda$Wn5sPupoYTPDYapjTzGVYKt8YWo(com.android.tools.r8.utils.Y target) {
    this.f$0 = target;
  }

  public final boolean test(Object obj) {
    // A value of another type fails the cast with ClassCastException instead of yielding false.
    return this.f$0.d((com.android.tools.r8.s.a.a.a.s.a) obj);
  }
}
