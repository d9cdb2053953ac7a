/*
 * Runnable that stores an R8Command.Builder and a List and gives both to a static
 * R8Command.Builder helper on each run().
 */
package com.android.tools.r8;

import java.util.List;

// R8Command.Builder::_lambda$v9YXPfWG0A72izyiaGn1ID43Qb4
public final class _$$Lambda$R8Command$Builder$v9YXPfWG0A72izyiaGn1ID43Qb4 implements Runnable {

  public final R8Command.Builder f$0;
  public final List f$1;

  public _$$Lambda$R8Command$Builder$v9YXPfWG0A72izyiaGn1ID43Qb4(R8Command.Builder builder, List list) {
    this.f$0 = builder;
    this.f$1 = list;
  }

  @Override
  public final void run() {
    // The list is passed by reference and is not read before this call.
    R8Command.Builder._lambda$v9YXPfWG0A72izyiaGn1ID43Qb4(f$0, f$1);
  }
}
