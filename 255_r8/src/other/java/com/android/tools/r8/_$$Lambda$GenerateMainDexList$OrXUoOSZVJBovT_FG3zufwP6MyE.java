/*
 * Supplier that calls a static GenerateMainDexList helper with the stored O0 and graph.j values
 * and returns its result.
 */
package com.android.tools.r8;

import com.android.tools.r8.shaking.O0;

import java.util.function.Supplier;

// GenerateMainDexList::_lambda$OrXUoOSZVJBovT_FG3zufwP6MyE
public final class _$$Lambda$GenerateMainDexList$OrXUoOSZVJBovT_FG3zufwP6MyE implements Supplier {
  public final O0 f$0;
  public final com.android.tools.r8.graph.j f$1;

  public _$$Lambda$GenerateMainDexList$OrXUoOSZVJBovT_FG3zufwP6MyE(O0 rootSet, com.android.tools.r8.graph.j application) {
    this.f$0 = rootSet;
    this.f$1 = application;
  }

  @Override
  public final Object get() {
    // No result is cached: every get() call runs the helper again and may return a new object.
    return GenerateMainDexList._lambda$OrXUoOSZVJBovT_FG3zufwP6MyE(this.f$0, this.f$1);
  }
}
