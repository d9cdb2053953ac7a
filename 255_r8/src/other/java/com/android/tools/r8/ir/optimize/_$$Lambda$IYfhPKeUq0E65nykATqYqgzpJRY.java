/*
 * Predicate that is true when its argument, cast to o0, is contained in the captured Set, using
 * that set's own membership test.
 */
package com.android.tools.r8.ir.optimize;

import java.util.Set;
import java.util.function.Predicate;

public final class _$$Lambda$IYfhPKeUq0E65nykATqYqgzpJRY implements Predicate {
  public final Set f$0;

  public _$$Lambda$IYfhPKeUq0E65nykATqYqgzpJRY(Set set) {
    this.f$0 = set;
  }

  @Override
  public final boolean test(Object entry) {
    return f$0.contains((com.android.tools.r8.v.b.o0) entry);
  }
}
