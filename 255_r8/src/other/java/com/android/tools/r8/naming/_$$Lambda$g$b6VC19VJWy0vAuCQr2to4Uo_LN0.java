/*
 * Implements h1 by holding an H; accept casts each incoming value to v and passes it, after the H,
 * to a static helper on g.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.utils.h1;

public final class _$$Lambda$g$b6VC19VJWy0vAuCQr2to4Uo_LN0 implements h1 {
  public final /* synthetic */ com.android.tools.r8.utils.H f$0;

  public /* synthetic */ _$$Lambda$g$b6VC19VJWy0vAuCQr2to4Uo_LN0(com.android.tools.r8.utils.H item) {
    this.f$0 = item;
  }

  public final void accept(Object obj) {
    // A value that is not a v fails the cast before the helper is reached.
    g._lambda$b6VC19VJWy0vAuCQr2to4Uo_LN0(this.f$0, (v) obj);
  }
}
