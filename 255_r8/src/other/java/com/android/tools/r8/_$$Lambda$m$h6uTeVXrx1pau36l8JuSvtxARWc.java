/*
 * BiConsumer that casts its arguments to Path and List and passes them, after the stored m and
 * R8Command.Builder values, to a static helper on m.
 */
package com.android.tools.r8;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;

// m::_lambda$h6uTeVXrx1pau36l8JuSvtxARWc
public final class _$$Lambda$m$h6uTeVXrx1pau36l8JuSvtxARWc implements BiConsumer {
  public final m f$0;
  public final R8Command.Builder f$1;

  public _$$Lambda$m$h6uTeVXrx1pau36l8JuSvtxARWc(m splitter, R8Command.Builder builder) {
    this.f$0 = splitter;
    this.f$1 = builder;
  }

  @Override
  public final void accept(Object path, Object list) {
    // Each accepted pair reaches the same builder, so calls made with many pairs all go into that
    // one R8Command.Builder.
    m._lambda$h6uTeVXrx1pau36l8JuSvtxARWc(this.f$0, this.f$1, (Path) path, (List) list);
  }
}
