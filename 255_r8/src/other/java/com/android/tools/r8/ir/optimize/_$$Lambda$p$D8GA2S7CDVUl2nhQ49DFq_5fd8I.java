/*
 * Iterable whose iterator method calls a static method of p with the captured v1 and returns that
 * Iterator.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.v1;

import java.util.Iterator;

public final class _$$Lambda$p$D8GA2S7CDVUl2nhQ49DFq_5fd8I implements Iterable {
  public final v1 f$0;

  public _$$Lambda$p$D8GA2S7CDVUl2nhQ49DFq_5fd8I(v1 node) {
    this.f$0 = node;
  }

  @Override
  public final Iterator iterator() {
    return p._lambda$D8GA2S7CDVUl2nhQ49DFq_5fd8I(f$0);
  }
}
