/*
 * Implements the three-argument method a of utils.v1. It casts its arguments to o0, v.b.v1 and
 * d.c, then calls d._lambda$0QEKLBLfh86ABDbLVj0QN2PuMWs with the four captured values ahead of
 * them. The two Map fields and the G0 hold references, so every call sees the same instances.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.utils.v1;
import com.android.tools.r8.lambdas2.G0;

import java.util.Map;

public final class _$$Lambda$d$0QEKLBLfh86ABDbLVj0QN2PuMWs implements v1 {
  public final d f$0;
  public final Map f$1;
  public final G0 f$2;
  public final Map f$3;

  public _$$Lambda$d$0QEKLBLfh86ABDbLVj0QN2PuMWs(d optimizer, Map map, G0 groups, Map map2) {
    this.f$0 = optimizer;
    this.f$1 = map;
    this.f$2 = groups;
    this.f$3 = map2;
  }

  @Override
  public final Object a(Object obj, Object obj2, Object obj3) {
    return d._lambda$0QEKLBLfh86ABDbLVj0QN2PuMWs(this.f$0, this.f$1, this.f$2, this.f$3,
        (com.android.tools.r8.v.b.o0) obj, (com.android.tools.r8.v.b.v1) obj2, (d.c) obj3);
  }
}
