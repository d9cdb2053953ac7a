/*
 * Consumer bound to a j; each accepted value is cast to the graph N type and passed, after the j,
 * to a static helper on j.
 */
package com.android.tools.r8.naming;

import java.util.function.Consumer;

public final class _$$Lambda$j$yrUjBkU8aap2MaZWX7Fh55ysiNM implements Consumer {
  public final /* synthetic */ j f$0;

  public /* synthetic */ _$$Lambda$j$yrUjBkU8aap2MaZWX7Fh55ysiNM(j owner) {
    this.f$0 = owner;
  }

  public final void accept(Object obj) {
    // A value that is not an N fails the cast before the helper runs.
    j._lambda$yrUjBkU8aap2MaZWX7Fh55ysiNM(this.f$0, (com.android.tools.r8.graph.N) obj);
  }
}
