/*
 * Consumer that casts each accepted object to r0 and passes it, after the stored R8 instance, to a
 * static R8 helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.graph.r0;

import java.util.function.Consumer;

// R8::_lambda$3UsYaMFzRzLaWel9eNvXceQ8F1o
public final class _$$Lambda$R8$3UsYaMFzRzLaWel9eNvXceQ8F1o implements Consumer {
  public final R8 f$0;

  public _$$Lambda$R8$3UsYaMFzRzLaWel9eNvXceQ8F1o(R8 r8) {
    this.f$0 = r8;
  }

  @Override
  public final void accept(Object dexEncodedMethod) {
    // An object that is not an r0 fails the cast with ClassCastException.
    R8._lambda$3UsYaMFzRzLaWel9eNvXceQ8F1o(this.f$0, (r0) dexEncodedMethod);
  }
}
