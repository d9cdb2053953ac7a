/*
 * Predicate bound to a G and a q0; test casts its argument to e0 and returns the answer of a
 * static helper on G given all three values.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;
import com.android.tools.r8.graph.q0;

import java.util.function.Predicate;

public final class _$$Lambda$G$TNY4tkxdSel2F5DlMlBl0Z_10UY implements Predicate {
  public final /* synthetic */ G f$0;
  public final /* synthetic */ q0 f$1;

  public /* synthetic */ _$$Lambda$G$TNY4tkxdSel2F5DlMlBl0Z_10UY(G owner, q0 item) {
    this.f$0 = owner;
    this.f$1 = item;
  }

  public final boolean test(Object obj) {
    // Argument order is fixed: the captured G first, then the captured q0, then the element under
    // test.
    return G._lambda$TNY4tkxdSel2F5DlMlBl0Z_10UY(this.f$0, this.f$1, (e0) obj);
  }
}
