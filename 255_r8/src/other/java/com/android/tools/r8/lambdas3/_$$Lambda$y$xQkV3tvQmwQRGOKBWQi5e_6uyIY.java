/*
 * Consumer that passes the y and int captured at construction, then each item cast to S, to a
 * static helper of y; the int is fixed per instance.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Consumer;

public final class _$$Lambda$y$xQkV3tvQmwQRGOKBWQi5e_6uyIY implements Consumer {
  public final y f$0;
  public final int f$1;

  public _$$Lambda$y$xQkV3tvQmwQRGOKBWQi5e_6uyIY(y owner, int index) {
    f$0 = owner;
    f$1 = index;
  }

  @Override public final void accept(Object p1) {
    y._lambda$xQkV3tvQmwQRGOKBWQi5e_6uyIY(f$0, f$1, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
