package com.android.tools.r8.lambdas3;

import com.android.tools.r8.ir.conversion.i0;
import com.android.tools.r8.lambdas2.b1;

public final class _$$Lambda$I$XC7ryx4yDs5juocl_ZzaGMhJlBI implements com.android.tools.r8.v.d.a.a_2 {
  public final I f$0;

  public _$$Lambda$I$XC7ryx4yDs5juocl_ZzaGMhJlBI(I owner) {
    f$0 = owner;
  }

  @Override public final i0 a(b1 p1) {
    return I._lambda$XC7ryx4yDs5juocl_ZzaGMhJlBI(f$0, p1);
  }
}
