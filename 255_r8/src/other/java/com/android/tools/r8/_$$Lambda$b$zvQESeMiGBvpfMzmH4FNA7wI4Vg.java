/*
 * Function that casts its argument to AssertionsConfiguration.Builder and returns the result of a
 * static helper on b called with the stored AssertionTransformation, the stored String and that
 * builder.
 */
package com.android.tools.r8;

import java.util.function.Function;

// b::_lambda$zvQESeMiGBvpfMzmH4FNA7wI4Vg
public final class _$$Lambda$b$zvQESeMiGBvpfMzmH4FNA7wI4Vg implements Function {
  public final AssertionsConfiguration.AssertionTransformation f$0;
  public final String f$1;

  public _$$Lambda$b$zvQESeMiGBvpfMzmH4FNA7wI4Vg(AssertionsConfiguration.AssertionTransformation transformation, String string) {
    this.f$0 = transformation;
    this.f$1 = string;
  }

  @Override
  public final Object apply(Object builder) {
    // An argument that is not an AssertionsConfiguration.Builder fails the cast before the helper
    // runs.
    return b._lambda$zvQESeMiGBvpfMzmH4FNA7wI4Vg(this.f$0, this.f$1, (AssertionsConfiguration.Builder) builder);
  }
}
