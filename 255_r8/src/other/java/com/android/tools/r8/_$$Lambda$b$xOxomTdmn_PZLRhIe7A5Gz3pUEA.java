/*
 * Function that casts its argument to AssertionsConfiguration.Builder and returns the result of a
 * static helper on b, given the stored AssertionTransformation, the stored String and that
 * builder.
 */
package com.android.tools.r8;

import java.util.function.Function;

// b::_lambda$xOxomTdmn_PZLRhIe7A5Gz3pUEA
public final class _$$Lambda$b$xOxomTdmn_PZLRhIe7A5Gz3pUEA implements Function {
  public final AssertionsConfiguration.AssertionTransformation f$0;
  public final String f$1;

  public _$$Lambda$b$xOxomTdmn_PZLRhIe7A5Gz3pUEA(AssertionsConfiguration.AssertionTransformation transformation, String string) {
    this.f$0 = transformation;
    this.f$1 = string;
  }

  @Override
  public final Object apply(Object builder) {
    // The transformation and String stay the same for every builder passed in, so one instance
    // applies one fixed setting to each builder it is given.
    return b._lambda$xOxomTdmn_PZLRhIe7A5Gz3pUEA(this.f$0, this.f$1, (AssertionsConfiguration.Builder) builder);
  }
}
