/*
 * Function that casts its argument to AssertionsConfiguration.Builder and returns the result of a
 * static helper on b, given the stored AssertionTransformation and that builder.
 */
package com.android.tools.r8;

import java.util.function.Function;

// b::_lambda$SATkMYDMKaUYAx7_ZKr5cX29DNU
public final class _$$Lambda$b$SATkMYDMKaUYAx7_ZKr5cX29DNU implements Function {
  public final AssertionsConfiguration.AssertionTransformation f$0;

  public _$$Lambda$b$SATkMYDMKaUYAx7_ZKr5cX29DNU(AssertionsConfiguration.AssertionTransformation transformation) {
    this.f$0 = transformation;
  }

  @Override
  public final Object apply(Object builder) {
    // An argument of another type fails the cast; the transformation is fixed at construction and
    // is the same for every call.
    return b._lambda$SATkMYDMKaUYAx7_ZKr5cX29DNU(this.f$0, (AssertionsConfiguration.Builder) builder);
  }
}
