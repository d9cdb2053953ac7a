/*
 * Predicate over Map.Entry values that passes each tested entry, together with the captured Map,
 * to c0._lambda$_apD44vntN8sS_QW3VfdiiwMsw8 and returns its boolean.
 */
package com.android.tools.r8.ir.optimize;

import java.util.Map;
import java.util.function.Predicate;

public final class _$$Lambda$c0$_apD44vntN8sS_QW3VfdiiwMsw8 implements Predicate {
  public final Map f$0;

  public _$$Lambda$c0$_apD44vntN8sS_QW3VfdiiwMsw8(Map map) {
    this.f$0 = map;
  }

  @Override
  public final boolean test(Object obj) {
    return c0._lambda$_apD44vntN8sS_QW3VfdiiwMsw8(this.f$0, (Map.Entry) obj);
  }
}
