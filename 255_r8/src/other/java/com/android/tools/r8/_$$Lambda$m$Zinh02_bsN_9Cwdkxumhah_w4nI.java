/*
 * Function that casts its argument to FeatureSplit.Builder and returns the result of a static
 * helper on m called with the stored R8Command.Builder, Path and List, then that argument.
 */
package com.android.tools.r8;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

// m::_lambda$Zinh02_bsN_9Cwdkxumhah_w4nI
public final class _$$Lambda$m$Zinh02_bsN_9Cwdkxumhah_w4nI implements Function {
  public final R8Command.Builder f$0;
  public final Path f$1;
  public final List f$2;

  public _$$Lambda$m$Zinh02_bsN_9Cwdkxumhah_w4nI(R8Command.Builder builder, Path path, List list) {
    this.f$0 = builder;
    this.f$1 = path;
    this.f$2 = list;
  }

  @Override
  public final Object apply(Object featureSplit) {
    // The same builder, path and list are used for every FeatureSplit.Builder passed in; an
    // argument of another type fails the cast.
    return m._lambda$Zinh02_bsN_9Cwdkxumhah_w4nI(this.f$0, this.f$1, this.f$2, (FeatureSplit.Builder) featureSplit);
  }
}
