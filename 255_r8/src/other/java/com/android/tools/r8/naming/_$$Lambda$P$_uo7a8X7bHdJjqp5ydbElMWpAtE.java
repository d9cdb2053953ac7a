/*
 * Consumer bound to a P, a Deque, a Set and a U1; every accepted value is cast to r0 and passed,
 * after those four, to a static helper on P.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.U1;
import com.android.tools.r8.graph.r0;

import java.util.Deque;
import java.util.Set;
import java.util.function.Consumer;

public final class _$$Lambda$P$_uo7a8X7bHdJjqp5ydbElMWpAtE implements Consumer {
  public final /* synthetic */ P f$0;
  public final /* synthetic */ Deque f$1;
  public final /* synthetic */ Set f$2;
  public final /* synthetic */ U1 f$3;

  public /* synthetic */ _$$Lambda$P$_uo7a8X7bHdJjqp5ydbElMWpAtE(P owner, Deque deque, Set set, U1 item) {
    this.f$0 = owner;
    this.f$1 = deque;
    this.f$2 = set;
    this.f$3 = item;
  }

  public final void accept(Object obj) {
    // The deque and set are shared references, so each element accepted during one pass reaches
    // the helper with the same two collections.
    P._lambda$_uo7a8X7bHdJjqp5ydbElMWpAtE(
        this.f$0, this.f$1, this.f$2, this.f$3, (r0) obj);
  }
}
