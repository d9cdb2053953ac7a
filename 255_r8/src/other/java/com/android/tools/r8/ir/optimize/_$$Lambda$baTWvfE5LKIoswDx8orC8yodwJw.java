/*
 * Consumer that casts each accepted object to graph.f0 and forwards it to method a of the captured
 * f$0. Nothing is returned or stored here.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Consumer;

public final class _$$Lambda$baTWvfE5LKIoswDx8orC8yodwJw implements Consumer {
  public final com.android.tools.r8.shaking.g f$0;

  public _$$Lambda$baTWvfE5LKIoswDx8orC8yodwJw(com.android.tools.r8.shaking.g worklist) {
    this.f$0 = worklist;
  }

  @Override
  public final void accept(Object obj) {
    this.f$0.a((com.android.tools.r8.graph.f0) obj);
  }
}
