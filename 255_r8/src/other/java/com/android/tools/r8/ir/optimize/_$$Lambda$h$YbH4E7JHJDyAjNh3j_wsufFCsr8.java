/*
 * Consumer that calls h._lambda$YbH4E7JHJDyAjNh3j_wsufFCsr8 for each accepted graph M1, with the
 * captured h and utils.B1.j. One instance therefore applies the same pair of values to every
 * element.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.graph.M1;

import java.util.function.Consumer;

public final class _$$Lambda$h$YbH4E7JHJDyAjNh3j_wsufFCsr8 implements Consumer {
  public final h f$0;
  public final com.android.tools.r8.utils.B1.j f$1;

  public _$$Lambda$h$YbH4E7JHJDyAjNh3j_wsufFCsr8(h processor, com.android.tools.r8.utils.B1.j flag) {
    this.f$0 = processor;
    this.f$1 = flag;
  }

  @Override
  public final void accept(Object obj) {
    h._lambda$YbH4E7JHJDyAjNh3j_wsufFCsr8(this.f$0, this.f$1, (M1) obj);
  }
}
