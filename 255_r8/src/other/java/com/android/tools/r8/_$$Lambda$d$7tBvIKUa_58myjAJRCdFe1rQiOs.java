/*
 * Implements dex.a.b by passing two n0 values, after the stored d instance, to a static helper on
 * d and returning the n0 it yields.
 */
package com.android.tools.r8;

import com.android.tools.r8.graph.n0;

// d::_lambda$7tBvIKUa_58myjAJRCdFe1rQiOs
public final class _$$Lambda$d$7tBvIKUa_58myjAJRCdFe1rQiOs implements com.android.tools.r8.dex.a.b {
  public final d f$0;

  public _$$Lambda$d$7tBvIKUa_58myjAJRCdFe1rQiOs(d target) {
    this.f$0 = target;
  }

  @Override
  public final n0 a(n0 dexProgramClass, n0 dexProgramClass2) {
    // The two arguments share a type and are forwarded in the order received, so callers must keep
    // that order.
    return d._lambda$7tBvIKUa_58myjAJRCdFe1rQiOs(this.f$0, dexProgramClass, dexProgramClass2);
  }
}
