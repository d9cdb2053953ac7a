/*
 * Consumer that removes each accepted lambdas2.v1 key from the captured Map, changing that shared
 * Map in place. A key that is not present leaves the Map unchanged.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.v1;

import java.util.Map;
import java.util.function.Consumer;

public final class _$$Lambda$hBtrsZ6iZJNVe6SPc_58Lhmwa_4 implements Consumer {
  public final Map f$0;

  public _$$Lambda$hBtrsZ6iZJNVe6SPc_58Lhmwa_4(Map map) {
    this.f$0 = map;
  }

  @Override
  public final void accept(Object obj) {
    this.f$0.remove((v1) obj);
  }
}
