/*
 * Predicate that is true when its argument, cast to o, is in the captured Set, so membership is
 * judged against the set's current contents.
 */
package com.android.tools.r8.ir.optimize;

import java.util.Set;
import java.util.function.Predicate;

public final class _$$Lambda$SoJ5w3mS_O6bTUwaml7QDppnXQg implements Predicate {
  public final Set f$0;

  public _$$Lambda$SoJ5w3mS_O6bTUwaml7QDppnXQg(Set set) {
    this.f$0 = set;
  }

  @Override
  public final boolean test(Object o) {
    return f$0.contains((com.android.tools.r8.v.b.o) o);
  }
}
