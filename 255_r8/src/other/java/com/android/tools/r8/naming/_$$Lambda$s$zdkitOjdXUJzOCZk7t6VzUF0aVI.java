/*
 * Function bound to an s and an e0; apply casts its argument to s and returns what a static helper
 * on s yields for the three values.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;

import java.util.function.Function;

public final class _$$Lambda$s$zdkitOjdXUJzOCZk7t6VzUF0aVI implements Function {
  public final /* synthetic */ s f$0;
  public final /* synthetic */ e0 f$1;

  public /* synthetic */ _$$Lambda$s$zdkitOjdXUJzOCZk7t6VzUF0aVI(s owner, e0 item) {
    this.f$0 = owner;
    this.f$1 = item;
  }

  public final Object apply(Object obj) {
    // The captured s comes first and the incoming s last, so the helper receives two values of
    // that type in a fixed order.
    return s._lambda$zdkitOjdXUJzOCZk7t6VzUF0aVI(
        this.f$0, this.f$1, (s) obj);
  }
}
