/*
 * BiConsumer that casts its arguments to Long and Integer and passes them, after the captured m,
 * to a static method of m.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.BiConsumer;

public final class _$$Lambda$m$rG3VZm58mWEeDLcyQcTRQ7dbpkc implements BiConsumer {
  public final m f$0;

  public _$$Lambda$m$rG3VZm58mWEeDLcyQcTRQ7dbpkc(m owner) {
    this.f$0 = owner;
  }

  @Override
  public final void accept(Object p1, Object p2) {
    m._lambda$rG3VZm58mWEeDLcyQcTRQ7dbpkc(f$0, (Long) p1, (Integer) p2);
  }
}
