package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.X1;

import java.util.function.Consumer;

public final class _$$Lambda$I$pQE3JahABA5AVMsOaypu6_bZcxY implements Consumer {
  public final I f$0;

  public _$$Lambda$I$pQE3JahABA5AVMsOaypu6_bZcxY(I owner) {
    f$0 = owner;
  }

  @Override public final void accept(Object p1) {
    I._lambda$pQE3JahABA5AVMsOaypu6_bZcxY(f$0, (X1) p1);
  }
}
