package com.android.tools.r8.naming;

import com.android.tools.r8.graph.q0;

import java.util.function.Predicate;

/**
 * Predicate that checks each tested q0 against the one captured q0 through I's static helper.
 */
public final class _$$Lambda$I$CaEPgGWUlmetBLpX8qGQf0pAENg implements Predicate {
  public final /* synthetic */ q0 f$0;

  public /* synthetic */ _$$Lambda$I$CaEPgGWUlmetBLpX8qGQf0pAENg(q0 item) {
    this.f$0 = item;
  }

  public final boolean test(Object obj) {
    return I._lambda$CaEPgGWUlmetBLpX8qGQf0pAENg(this.f$0, (q0) obj);
  }
}
