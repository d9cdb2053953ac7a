/*
 * Implements the a method of a_2 by sending each b1 to a static helper of g, after the g, J and l0
 * captured at construction, and returning the i0 it yields.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;
import com.android.tools.r8.ir.conversion.i0;
import com.android.tools.r8.lambdas2.b1;

public final class _$$Lambda$g$jozqbrUhQ8zdiZFCYhiTIcSuVtk implements com.android.tools.r8.v.d.a.a_2 {
  public final g f$0;
  public final com.android.tools.r8.graph.J f$1;
  public final l0 f$2;

  public _$$Lambda$g$jozqbrUhQ8zdiZFCYhiTIcSuVtk(g owner, com.android.tools.r8.graph.J classFile, l0 type) {
    f$0 = owner;
    f$1 = classFile;
    f$2 = type;
  }

  @Override public final i0 a(b1 p1) {
    // The captured J and l0 are the same for every call, so one instance serves only that J and
    // l0.
    return g._lambda$jozqbrUhQ8zdiZFCYhiTIcSuVtk(f$0, f$1, f$2, p1);
  }
}
