/*
 * Implements the a method of n0.b by computing a long for each n0 through a static helper of s,
 * using the e0 captured at construction.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.n0;

public final class _$$Lambda$s$U2weUnvI_PtNXnSvXcQ3Z6jDWPs implements n0.b {
  public final com.android.tools.r8.graph.e0 f$0;

  public _$$Lambda$s$U2weUnvI_PtNXnSvXcQ3Z6jDWPs(com.android.tools.r8.graph.e0 method) {
    f$0 = method;
  }

  @Override public final long a(n0 p1) {
    return s._lambda$U2weUnvI_PtNXnSvXcQ3Z6jDWPs(f$0, p1);
  }
}
