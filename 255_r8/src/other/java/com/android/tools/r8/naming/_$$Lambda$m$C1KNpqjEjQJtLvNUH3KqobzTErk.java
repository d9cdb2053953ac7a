/*
 * Function bound to an m; apply casts its argument to r0 and returns what a static helper on m
 * yields for the m and that r0.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$m$C1KNpqjEjQJtLvNUH3KqobzTErk implements Function {
  public final /* synthetic */ m f$0;

  public /* synthetic */ _$$Lambda$m$C1KNpqjEjQJtLvNUH3KqobzTErk(m owner) {
    this.f$0 = owner;
  }

  public final Object apply(Object obj) {
    // A value of another type fails the cast before the helper is called.
    return m._lambda$C1KNpqjEjQJtLvNUH3KqobzTErk(
        this.f$0, (r0) obj);
  }
}
