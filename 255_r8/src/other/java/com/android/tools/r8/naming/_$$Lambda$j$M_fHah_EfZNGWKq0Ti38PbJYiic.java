/*
 * Consumer bound to a j; each accepted value is cast to f0 and forwarded, after the j, to a static
 * helper on j.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.f0;

import java.util.function.Consumer;

public final class _$$Lambda$j$M_fHah_EfZNGWKq0Ti38PbJYiic implements Consumer {
  public final /* synthetic */ j f$0;

  public /* synthetic */ _$$Lambda$j$M_fHah_EfZNGWKq0Ti38PbJYiic(j owner) {
    this.f$0 = owner;
  }

  public final void accept(Object obj) {
    // A value that is not an f0 fails the cast before the helper runs.
    j._lambda$M_fHah_EfZNGWKq0Ti38PbJYiic(this.f$0, (f0) obj);
  }
}
