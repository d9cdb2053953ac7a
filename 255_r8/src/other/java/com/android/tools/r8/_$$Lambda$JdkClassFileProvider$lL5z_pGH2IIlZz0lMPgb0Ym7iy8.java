/*
 * Consumer that casts each accepted object to Path and passes it, after the JdkClassFileProvider
 * stored at construction, to a static JdkClassFileProvider helper.
 */
package com.android.tools.r8;

import java.nio.file.Path;
import java.util.function.Consumer;

// JdkClassFileProvider::_lambda$lL5z_pGH2IIlZz0lMPgb0Ym7iy8
public final class _$$Lambda$JdkClassFileProvider$lL5z_pGH2IIlZz0lMPgb0Ym7iy8 implements Consumer {
  public final JdkClassFileProvider f$0;

  public _$$Lambda$JdkClassFileProvider$lL5z_pGH2IIlZz0lMPgb0Ym7iy8(JdkClassFileProvider provider) {
    this.f$0 = provider;
  }

  @Override
  public final void accept(Object path) {
    // An object that is not a Path fails the cast before the provider is touched.
    JdkClassFileProvider._lambda$lL5z_pGH2IIlZz0lMPgb0Ym7iy8(f$0, (Path) path);
  }
}
