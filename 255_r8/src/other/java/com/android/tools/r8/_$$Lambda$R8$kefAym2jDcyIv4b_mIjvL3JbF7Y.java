/*
 * Implements h1 by casting each accepted object to v.a.r.g and passing it, after the stored R8
 * instance, the ir.conversion.T value and the ExecutorService, to a static R8 helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.h1;

import java.util.concurrent.ExecutorService;

// R8::_lambda$kefAym2jDcyIv4b_mIjvL3JbF7Y
public final class _$$Lambda$R8$kefAym2jDcyIv4b_mIjvL3JbF7Y implements h1 {
  public final R8 f$0;
  public final com.android.tools.r8.ir.conversion.T f$1;
  public final ExecutorService f$2;

  public _$$Lambda$R8$kefAym2jDcyIv4b_mIjvL3JbF7Y(R8 r8, com.android.tools.r8.ir.conversion.T converter, ExecutorService service) {
    this.f$0 = r8;
    this.f$1 = converter;
    this.f$2 = service;
  }

  @Override
  public final void accept(Object result) {
    // A value of another type fails the cast with ClassCastException before the helper is reached.
    R8._lambda$kefAym2jDcyIv4b_mIjvL3JbF7Y(this.f$0, this.f$1, this.f$2, (com.android.tools.r8.v.a.r.g) result);
  }
}
