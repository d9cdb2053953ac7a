/*
 * Implements a0.a: run() passes the D8Command, the m0 value, the Boolean and the Map stored at
 * construction to a static helper on d.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.a0;
import com.android.tools.r8.utils.m0;

import java.util.Map;

// d::_lambda$7Sr_DXg5_CMi4QKn20UVVla8ucA
public final class _$$Lambda$d$7Sr_DXg5_CMi4QKn20UVVla8ucA implements a0.a {
  public final D8Command f$0;
  public final m0 f$1;
  /**
   * A boxed Boolean, passed through without unboxing, so a null stored here reaches the helper as
   * null.
   */
  public final Boolean f$2;
  public final Map f$3;

  public _$$Lambda$d$7Sr_DXg5_CMi4QKn20UVVla8ucA(D8Command command, m0 timing, Boolean bool, Map map) {
    this.f$0 = command;
    this.f$1 = timing;
    this.f$2 = bool;
    this.f$3 = map;
  }

  @Override
  public final void run() {
    d._lambda$7Sr_DXg5_CMi4QKn20UVVla8ucA(this.f$0, this.f$1, this.f$2, this.f$3);
  }
}
