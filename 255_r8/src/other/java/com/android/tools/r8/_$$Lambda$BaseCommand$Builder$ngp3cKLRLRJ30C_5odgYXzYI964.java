/*
 * Implements a0.a: run() passes the stored BaseCommand.Builder and A value to a static
 * BaseCommand.Builder helper, so that step runs only when the a0.a is run.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.A;
import com.android.tools.r8.utils.a0;

// BaseCommand.Builder::_lambda$ngp3cKLRLRJ30C_5odgYXzYI964
public final class _$$Lambda$BaseCommand$Builder$ngp3cKLRLRJ30C_5odgYXzYI964 implements a0.a {

  public final BaseCommand.Builder f$0;
  public final A f$1;

  public _$$Lambda$BaseCommand$Builder$ngp3cKLRLRJ30C_5odgYXzYI964(BaseCommand.Builder builder,
      A options) {
    this.f$0 = builder;
    this.f$1 = options;
  }

  @Override
  public final void run() {
    // Argument order is builder first, then the A value, matching the constructor order.
    BaseCommand.Builder._lambda$ngp3cKLRLRJ30C_5odgYXzYI964(f$0, f$1);
  }
}
