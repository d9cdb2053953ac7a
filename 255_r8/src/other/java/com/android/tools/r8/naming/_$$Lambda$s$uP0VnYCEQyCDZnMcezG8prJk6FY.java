/*
 * Consumer bound to an s, a q0 and an e0; each accepted value is cast to r0 and passed, after the
 * three captured values, to a static helper on s.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;
import com.android.tools.r8.graph.q0;
import com.android.tools.r8.graph.r0;

import java.util.function.Consumer;

public final class _$$Lambda$s$uP0VnYCEQyCDZnMcezG8prJk6FY implements Consumer {
  public final /* synthetic */ s f$0;
  public final /* synthetic */ q0 f$1;
  public final /* synthetic */ e0 f$2;

  public /* synthetic */ _$$Lambda$s$uP0VnYCEQyCDZnMcezG8prJk6FY(s owner, q0 item, e0 secondItem) {
    this.f$0 = owner;
    this.f$1 = item;
    this.f$2 = secondItem;
  }

  public final void accept(Object obj) {
    // Captured values reach the helper in constructor order ahead of the r0, and a value of
    // another type throws ClassCastException first.
    s._lambda$uP0VnYCEQyCDZnMcezG8prJk6FY(
        this.f$0, this.f$1, this.f$2, (r0) obj);
  }
}
