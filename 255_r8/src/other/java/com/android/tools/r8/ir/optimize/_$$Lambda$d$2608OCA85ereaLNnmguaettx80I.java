/*
 * Function that maps each v.b.o input through d._lambda$2608OCA85ereaLNnmguaettx80I, supplying the
 * captured lambdas2.O as the first argument and returning that method's result.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Function;

public final class _$$Lambda$d$2608OCA85ereaLNnmguaettx80I implements Function {
  public final com.android.tools.r8.lambdas2.O f$0;

  public _$$Lambda$d$2608OCA85ereaLNnmguaettx80I(com.android.tools.r8.lambdas2.O mapper) {
    this.f$0 = mapper;
  }

  @Override
  public final Object apply(Object obj) {
    return d._lambda$2608OCA85ereaLNnmguaettx80I(this.f$0, (com.android.tools.r8.v.b.o) obj);
  }
}
