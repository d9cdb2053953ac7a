/*
 * Consumer that casts each accepted object to r0 and passes it, after the stored graph.j value and
 * ArrayList, to a static R8 helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.graph.r0;

import java.util.ArrayList;
import java.util.function.Consumer;

// R8::_lambda$O7AkmrNM3NESAiqS__tWPUruKMk
public final class _$$Lambda$R8$O7AkmrNM3NESAiqS__tWPUruKMk implements Consumer {
  public final com.android.tools.r8.graph.j f$0;
  /**
   * The list is held by reference, so anything the helper adds to it is visible to the code that
   * built this consumer.
   */
  public final ArrayList f$1;

  public _$$Lambda$R8$O7AkmrNM3NESAiqS__tWPUruKMk(com.android.tools.r8.graph.j application, ArrayList list) {
    this.f$0 = application;
    this.f$1 = list;
  }

  @Override
  public final void accept(Object dexEncodedMethod) {
    R8._lambda$O7AkmrNM3NESAiqS__tWPUruKMk(this.f$0, this.f$1, (r0) dexEncodedMethod);
  }
}
