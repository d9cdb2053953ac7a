/*
 * Implements h1 by casting each accepted object to n0 and passing it, after the stored graph.Y1.a
 * value, to a static D8 helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.graph.n0;
import com.android.tools.r8.utils.h1;

// D8::_lambda$SjnEdhgydO2k3fNdsZfjI_YwYKo
public final class _$$Lambda$D8$SjnEdhgydO2k3fNdsZfjI_YwYKo implements h1 {
  public final com.android.tools.r8.graph.Y1.a f$0;

  public _$$Lambda$D8$SjnEdhgydO2k3fNdsZfjI_YwYKo(com.android.tools.r8.graph.Y1.a value) {
    this.f$0 = value;
  }

  @Override
  public final void accept(Object arg) {
    // An object that is not an n0 fails the cast with ClassCastException.
    D8._lambda$SjnEdhgydO2k3fNdsZfjI_YwYKo(this.f$0, (n0) arg);
  }
}
