/*
 * Implements a0.b by passing the stored argument array to a static D8 helper on each run().
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.a0;

// D8::_lambda$D4_GN__4yJD4rIvIMmRLYnTAQeE
public final class _$$Lambda$D8$D4_GN__4yJD4rIvIMmRLYnTAQeE implements a0.b {
  public final String[] f$0;

  public _$$Lambda$D8$D4_GN__4yJD4rIvIMmRLYnTAQeE(String[] args) {
    this.f$0 = args;
  }

  @Override
  public final void run() {
    // The array is passed as given, without any check for null or length.
    D8._lambda$D4_GN__4yJD4rIvIMmRLYnTAQeE(f$0);
  }
}
