/*
 * Consumer that appends each accepted String to a captured StringBuilder, so successive calls
 * concatenate in arrival order.
 */
package com.android.tools.r8.naming;

import java.util.function.Consumer;

public final class _$$Lambda$i4Y8l7NGzGcdvNMRK0rkOJVjesg implements Consumer {
  public final /* synthetic */ StringBuilder f$0;

  public /* synthetic */ _$$Lambda$i4Y8l7NGzGcdvNMRK0rkOJVjesg(StringBuilder sb) {
    this.f$0 = sb;
  }

  public final void accept(Object obj) {
    // A null element is appended as the four characters null by StringBuilder.
    this.f$0.append((String) obj);
  }
}
