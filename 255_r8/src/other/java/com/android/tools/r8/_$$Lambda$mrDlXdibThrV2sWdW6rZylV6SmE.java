/*
 * Consumer that unboxes each accepted Integer and passes the int to method a of the
 * D8Command.Builder stored at construction.
 */
package com.android.tools.r8;

import java.util.function.Consumer;

// D8Command.Builder::a
public final class _$$Lambda$mrDlXdibThrV2sWdW6rZylV6SmE implements Consumer {
  public final D8Command.Builder f$0;

  public _$$Lambda$mrDlXdibThrV2sWdW6rZylV6SmE(D8Command.Builder builder) {
    this.f$0 = builder;
  }

  @Override
  public final void accept(Object integer) {
    // Calling intValue on a null argument throws NullPointerException, so a never receives it.
    f$0.a(((Integer) integer).intValue());
  }
}
