/*
 * Consumer that casts each accepted object to graph.B and passes it, after the stored
 * ResourceShrinker.a instance, to a static helper on ResourceShrinker.a.
 */
package com.android.tools.r8;

import com.android.tools.r8.graph.B;

import java.util.function.Consumer;

// ResourceShrinker.a::_lambda$BsaA_zj_FBOYf3RsXH_1OYka5rw
public final class _$$Lambda$ResourceShrinker$a$BsaA_zj_FBOYf3RsXH_1OYka5rw implements Consumer {
  public final ResourceShrinker.a f$0;

  public _$$Lambda$ResourceShrinker$a$BsaA_zj_FBOYf3RsXH_1OYka5rw(ResourceShrinker.a shrinker) {
    this.f$0 = shrinker;
  }

  @Override
  public final void accept(Object item) {
    // An object that is not a graph.B fails the cast with ClassCastException.
    ResourceShrinker.a._lambda$BsaA_zj_FBOYf3RsXH_1OYka5rw(this.f$0, (B) item);
  }
}
