/*
 * Consumer that casts each accepted object to ClassFileResourceProvider and passes it, after the
 * stored c.b instance, to a static helper on c.b.
 */
package com.android.tools.r8;

import java.util.function.Consumer;

// c.b::_lambda$EgEgcVHjT3n3Z3zhLlNIs_gu57w
public final class _$$Lambda$c$b$EgEgcVHjT3n3Z3zhLlNIs_gu57w implements Consumer {
  public final c.b f$0;

  public _$$Lambda$c$b$EgEgcVHjT3n3Z3zhLlNIs_gu57w(c.b builder) {
    this.f$0 = builder;
  }

  @Override
  public final void accept(Object classFileResourceProvider) {
    // An object of another type fails the cast with ClassCastException.
    c.b._lambda$EgEgcVHjT3n3Z3zhLlNIs_gu57w(f$0, (ClassFileResourceProvider) classFileResourceProvider);
  }
}
