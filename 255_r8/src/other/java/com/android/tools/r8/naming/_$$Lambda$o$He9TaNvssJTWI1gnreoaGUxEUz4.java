/*
 * Implements f2 by capturing a v1 array; its a method casts the object argument to v1 and forwards
 * the array, that v1 and the long to a static helper on o, returning the result.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.s.a.a.b.f2;
import com.android.tools.r8.lambdas2.v1;

public final class _$$Lambda$o$He9TaNvssJTWI1gnreoaGUxEUz4 implements f2 {
  public final /* synthetic */ v1[] f$0;

  public /* synthetic */ _$$Lambda$o$He9TaNvssJTWI1gnreoaGUxEUz4(v1[] items) {
    this.f$0 = items;
  }

  /**
   * The array is held by reference, so the helper sees the same array instance the creator
   * supplied.
   */
  public final Object a(Object obj, long value) {
    return o._lambda$He9TaNvssJTWI1gnreoaGUxEUz4(
        this.f$0, (v1) obj, value);
  }
}
