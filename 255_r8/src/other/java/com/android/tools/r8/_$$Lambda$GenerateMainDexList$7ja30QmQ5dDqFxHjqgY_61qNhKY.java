/*
 * Implements a0.a for a GenerateMainDexList step: run() passes the A value, the m0 value, the e
 * value and the ExecutorService stored at construction to a static GenerateMainDexList helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.A;
import com.android.tools.r8.utils.a0;
import com.android.tools.r8.utils.m0;

import java.util.concurrent.ExecutorService;

// GenerateMainDexList::_lambda$7ja30QmQ5dDqFxHjqgY_61qNhKY
public final class _$$Lambda$GenerateMainDexList$7ja30QmQ5dDqFxHjqgY_61qNhKY implements a0.a {
  public final A f$0;
  public final m0 f$1;
  public final com.android.tools.r8.utils.e f$2;
  public final ExecutorService f$3;

  public _$$Lambda$GenerateMainDexList$7ja30QmQ5dDqFxHjqgY_61qNhKY(A options, m0 timing, com.android.tools.r8.utils.e appInfo, ExecutorService service) {
    this.f$0 = options;
    this.f$1 = timing;
    this.f$2 = appInfo;
    this.f$3 = service;
  }

  @Override
  public final void run() {
    // Argument order is A, m0, e, then ExecutorService, which differs from the e-first order used
    // by the D8 and R8 steps, so the fields must not be reordered without changing the helper too.
    GenerateMainDexList._lambda$7ja30QmQ5dDqFxHjqgY_61qNhKY(this.f$0, this.f$1, this.f$2, this.f$3);
  }
}
