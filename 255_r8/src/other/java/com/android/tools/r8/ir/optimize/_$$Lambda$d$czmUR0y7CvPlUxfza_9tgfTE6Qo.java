/*
 * Predicate that tests each o0 by calling d._lambda$czmUR0y7CvPlUxfza_9tgfTE6Qo with the captured
 * o0 first and the tested one second, and returns that result.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Predicate;

public final class _$$Lambda$d$czmUR0y7CvPlUxfza_9tgfTE6Qo implements Predicate {
  public final com.android.tools.r8.v.b.o0 f$0;

  public _$$Lambda$d$czmUR0y7CvPlUxfza_9tgfTE6Qo(com.android.tools.r8.v.b.o0 site) {
    this.f$0 = site;
  }

  @Override
  public final boolean test(Object obj) {
    return d._lambda$czmUR0y7CvPlUxfza_9tgfTE6Qo(this.f$0, (com.android.tools.r8.v.b.o0) obj);
  }
}
