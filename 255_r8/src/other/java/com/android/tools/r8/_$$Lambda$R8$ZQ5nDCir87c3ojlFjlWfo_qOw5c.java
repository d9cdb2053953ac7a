/*
 * Implements h1 by casting each accepted object to v.a.r.f and passing it, after the stored R8
 * instance, graph.j value and ExecutorService, to a static R8 helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.h1;

import java.util.concurrent.ExecutorService;

// R8::_lambda$ZQ5nDCir87c3ojlFjlWfo_qOw5c
public final class _$$Lambda$R8$ZQ5nDCir87c3ojlFjlWfo_qOw5c implements h1 {
  public final R8 f$0;
  public final com.android.tools.r8.graph.j f$1;
  public final ExecutorService f$2;

  public _$$Lambda$R8$ZQ5nDCir87c3ojlFjlWfo_qOw5c(R8 r8, com.android.tools.r8.graph.j application, ExecutorService service) {
    this.f$0 = r8;
    this.f$1 = application;
    this.f$2 = service;
  }

  @Override
  public final void accept(Object result) {
    // An object of another type fails the cast, so the helper only sees a v.a.r.f or null.
    R8._lambda$ZQ5nDCir87c3ojlFjlWfo_qOw5c(this.f$0, this.f$1, this.f$2, (com.android.tools.r8.v.a.r.f) result);
  }
}
