/*
 * Consumer that passes the int and l0 fixed at construction, then each item cast to S, to a static
 * helper of a.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;

import java.util.function.Consumer;

public final class _$$Lambda$a$Ptddv5ajTFQypzvrfl3VK_ZdZbM implements Consumer {
  public final int f$0;
  public final l0 f$1;

  public _$$Lambda$a$Ptddv5ajTFQypzvrfl3VK_ZdZbM(int index, l0 type) {
    f$0 = index;
    f$1 = type;
  }

  @Override public final void accept(Object p1) {
    // Both captured values stay the same on every call; only the S argument changes.
    a._lambda$Ptddv5ajTFQypzvrfl3VK_ZdZbM(f$0, f$1, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
