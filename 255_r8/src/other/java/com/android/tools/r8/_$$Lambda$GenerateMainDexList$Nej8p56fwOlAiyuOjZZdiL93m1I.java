/*
 * Consumer that casts each accepted object to r0 and passes it, after the stored graph.j value and
 * ArrayList, to a static GenerateMainDexList helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.graph.r0;

import java.util.ArrayList;
import java.util.function.Consumer;

// GenerateMainDexList::_lambda$Nej8p56fwOlAiyuOjZZdiL93m1I
public final class _$$Lambda$GenerateMainDexList$Nej8p56fwOlAiyuOjZZdiL93m1I implements Consumer {
  public final com.android.tools.r8.graph.j f$0;
  /**
   * The list is shared by reference with whoever built this object, so anything the helper adds to
   * it is visible to that caller.
   */
  public final ArrayList f$1;

  public _$$Lambda$GenerateMainDexList$Nej8p56fwOlAiyuOjZZdiL93m1I(com.android.tools.r8.graph.j application, ArrayList list) {
    this.f$0 = application;
    this.f$1 = list;
  }

  @Override
  public final void accept(Object dexEncodedMethod) {
    GenerateMainDexList._lambda$Nej8p56fwOlAiyuOjZZdiL93m1I(this.f$0, this.f$1, (r0) dexEncodedMethod);
  }
}
