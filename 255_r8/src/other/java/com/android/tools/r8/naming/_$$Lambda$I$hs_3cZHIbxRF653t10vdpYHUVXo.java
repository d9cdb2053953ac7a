package com.android.tools.r8.naming;

import com.android.tools.r8.graph.l0;

import java.util.function.Function;

public final class _$$Lambda$I$hs_3cZHIbxRF653t10vdpYHUVXo implements Function {
  public final /* synthetic */ I f$0;
  public final /* synthetic */ com.android.tools.r8.graph.j f$1;

  public /* synthetic */ _$$Lambda$I$hs_3cZHIbxRF653t10vdpYHUVXo(I owner, com.android.tools.r8.graph.j item) {
    this.f$0 = owner;
    this.f$1 = item;
  }

  public final Object apply(Object obj) {
    // Passing anything other than an l0 fails the cast before the helper is called.
    return I._lambda$hs_3cZHIbxRF653t10vdpYHUVXo(this.f$0, this.f$1, (l0) obj);
  }
}
