/*
 * Consumer that calls a static helper of H with the H and int captured at construction and the
 * accepted item cast to S; nothing is returned and nothing is stored between calls.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Consumer;

public final class _$$Lambda$H$X0S8NuW5EPuqdRvS3nrgVh0IoIw implements Consumer {
  public final H f$0;
  public final int f$1;

  public _$$Lambda$H$X0S8NuW5EPuqdRvS3nrgVh0IoIw(H owner, int index) {
    f$0 = owner;
    f$1 = index;
  }

  @Override public final void accept(Object p1) {
    H._lambda$X0S8NuW5EPuqdRvS3nrgVh0IoIw(f$0, f$1, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
