/*
 * Supplier that calls a static R8 helper with the stored O0 and graph.j values and returns what it
 * produces.
 */
package com.android.tools.r8;

import com.android.tools.r8.shaking.O0;

import java.util.function.Supplier;

// R8::_lambda$4Wev8QL_H6ZDRVH3GTAhAG_Ln6s
public final class _$$Lambda$R8$4Wev8QL_H6ZDRVH3GTAhAG_Ln6s implements Supplier {
  public final O0 f$0;
  public final com.android.tools.r8.graph.j f$1;

  public _$$Lambda$R8$4Wev8QL_H6ZDRVH3GTAhAG_Ln6s(O0 rootSet, com.android.tools.r8.graph.j application) {
    this.f$0 = rootSet;
    this.f$1 = application;
  }

  @Override
  public final Object get() {
    // Nothing is cached, so each get() runs the helper again.
    return R8._lambda$4Wev8QL_H6ZDRVH3GTAhAG_Ln6s(this.f$0, this.f$1);
  }
}
