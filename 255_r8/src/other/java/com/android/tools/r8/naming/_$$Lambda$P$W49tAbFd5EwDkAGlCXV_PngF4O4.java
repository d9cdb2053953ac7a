/*
 * Implements h1 by capturing a P, an r0 and a Map; accept casts its argument to v and forwards it,
 * after those three values, to a static helper on P.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.r0;
import com.android.tools.r8.utils.h1;

import java.util.Map;

public final class _$$Lambda$P$W49tAbFd5EwDkAGlCXV_PngF4O4 implements h1 {
  public final /* synthetic */ P f$0;
  public final /* synthetic */ r0 f$1;
  public final /* synthetic */ Map f$2;

  public /* synthetic */ _$$Lambda$P$W49tAbFd5EwDkAGlCXV_PngF4O4(P owner, r0 item, Map map) {
    this.f$0 = owner;
    this.f$1 = item;
    this.f$2 = map;
  }

  public final void accept(Object obj) {
    // The map is held by reference, so every call gives the helper the same map instance the
    // creator supplied.
    P._lambda$W49tAbFd5EwDkAGlCXV_PngF4O4(this.f$0, this.f$1, this.f$2, (v) obj);
  }
}
