/*
 * Consumer that inserts each accepted o into the captured ListIterator just before its cursor, so
 * successive inserts keep the order in which they arrive.
 */
package com.android.tools.r8.ir.optimize;

import java.util.ListIterator;
import java.util.function.Consumer;

public final class _$$Lambda$NufwbxhZRq9xyF66dBdmd3P1aM8 implements Consumer {
  public final ListIterator f$0;

  public _$$Lambda$NufwbxhZRq9xyF66dBdmd3P1aM8(ListIterator iterator) {
    this.f$0 = iterator;
  }

  @Override
  public final void accept(Object newEffect) {
    // The iterator must support add, or this throws UnsupportedOperationException; a later next
    // call is not affected by the inserted elements.
    f$0.add((com.android.tools.r8.v.b.o) newEffect);
  }
}
