/*
 * Implements the get method of M by running a static helper of Q over the List captured at
 * construction and returning whatever it produces.
 */
package com.android.tools.r8.lambdas3;

import java.util.List;

public final class _$$Lambda$Q$U1TStAXsVtVVeEp8EYfhxe3Hwv8 implements com.android.tools.r8.s.a.a.a.M {
  public final List f$0;

  public _$$Lambda$Q$U1TStAXsVtVVeEp8EYfhxe3Hwv8(List list) {
    f$0 = list;
  }

  @Override public final Object get() {
    return Q._lambda$U1TStAXsVtVVeEp8EYfhxe3Hwv8(f$0);
  }
}
