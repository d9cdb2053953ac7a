/*
 * Predicate that is true when its argument, cast to J, is a key of the captured Map; the map is
 * read on every test, so later changes to it change the results.
 */
package com.android.tools.r8.ir.optimize;

import java.util.Map;
import java.util.function.Predicate;

public final class _$$Lambda$7gZn0sYVRH5EPQPfWcu1q4cSznY implements Predicate {
  public final Map f$0;

  public _$$Lambda$7gZn0sYVRH5EPQPfWcu1q4cSznY(Map map) {
    this.f$0 = map;
  }

  @Override
  public final boolean test(Object key) {
    return f$0.containsKey((com.android.tools.r8.graph.J) key);
  }
}
