/*
 * Consumer that appends each item, cast to l0, to the List held since construction; the field
 * holds the caller's list reference, so additions land in that very list.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;

import java.util.List;
import java.util.function.Consumer;

public final class _$$Lambda$Lh4kCByxj1Zl5Y98gMMFf_Y_hs4 implements Consumer {
  public final List f$0;

  public _$$Lambda$Lh4kCByxj1Zl5Y98gMMFf_Y_hs4(List list) {
    f$0 = list;
  }

  @Override public final void accept(Object p1) {
    f$0.add((l0) p1);
  }
}
