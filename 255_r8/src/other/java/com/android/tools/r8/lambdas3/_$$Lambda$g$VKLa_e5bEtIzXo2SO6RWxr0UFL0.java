/*
 * BiConsumer that passes the g, c, Y.a and J captured at construction, then each pair cast to J
 * and e0, to a static helper of g.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.BiConsumer;

public final class _$$Lambda$g$VKLa_e5bEtIzXo2SO6RWxr0UFL0 implements BiConsumer {
  public final g f$0;
  public final c f$1;
  public final com.android.tools.r8.s.a.a.b.Y.a f$2;
  public final com.android.tools.r8.graph.J f$3;

  public _$$Lambda$g$VKLa_e5bEtIzXo2SO6RWxr0UFL0(g owner, c checker, com.android.tools.r8.s.a.a.b.Y.a scope, com.android.tools.r8.graph.J classFile) {
    f$0 = owner;
    f$1 = checker;
    f$2 = scope;
    f$3 = classFile;
  }

  @Override public final void accept(Object p1, Object p2) {
    // The captured values precede the pair, and the pair keeps its order, so the first argument
    // must be a J and the second an e0.
    g._lambda$VKLa_e5bEtIzXo2SO6RWxr0UFL0(f$0, f$1, f$2, f$3, (com.android.tools.r8.graph.J) p1, (com.android.tools.r8.graph.e0) p2);
  }
}
