/*
 * Consumer bound to an n; each accepted value is cast to e0 and passed, after the n, to a static
 * helper on n.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;

import java.util.function.Consumer;

public final class _$$Lambda$n$TGpkmOmbJYDkuEHU5JYVXeZtU3o implements Consumer {
  public final /* synthetic */ n f$0;

  public /* synthetic */ _$$Lambda$n$TGpkmOmbJYDkuEHU5JYVXeZtU3o(n owner) {
    this.f$0 = owner;
  }

  public final void accept(Object obj) {
    // A value of another type fails the cast before the helper runs.
    n._lambda$TGpkmOmbJYDkuEHU5JYVXeZtU3o(this.f$0, (e0) obj);
  }
}
