/*
 * Implements the get method of M by running a static helper of G on the G held since construction,
 * so that work is deferred until get is called and repeats on each call.
 */
package com.android.tools.r8.lambdas3;

public final class _$$Lambda$G$4FE39uklKxSOA_f5B9QHN0VTkiQ implements com.android.tools.r8.s.a.a.a.M {
  public final G f$0;

  public _$$Lambda$G$4FE39uklKxSOA_f5B9QHN0VTkiQ(G owner) {
    f$0 = owner;
  }

  @Override public final Object get() {
    return G._lambda$4FE39uklKxSOA_f5B9QHN0VTkiQ(f$0);
  }
}
