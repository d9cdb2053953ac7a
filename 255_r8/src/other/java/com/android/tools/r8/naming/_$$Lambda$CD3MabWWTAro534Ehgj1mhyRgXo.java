/*
 * Wraps a captured Map as a Function: apply casts its argument to the a key type, looks it up, and
 * returns the stored value cast to r.
 */
package com.android.tools.r8.naming;

import java.util.Map;
import java.util.function.Function;

public final class _$$Lambda$CD3MabWWTAro534Ehgj1mhyRgXo implements Function {
  public final /* synthetic */ Map f$0;

  public /* synthetic */ _$$Lambda$CD3MabWWTAro534Ehgj1mhyRgXo(Map map) {
    this.f$0 = map;
  }

  public final Object apply(Object obj) {
    // A key absent from the map yields null from get, and the cast to r lets null through
    // unchanged.
    return (r) this.f$0.get((com.android.tools.r8.s.a.a.a.s.a) obj);
  }
}
