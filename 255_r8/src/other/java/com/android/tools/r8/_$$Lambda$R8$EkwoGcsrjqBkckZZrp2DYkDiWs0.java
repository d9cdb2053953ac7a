/*
 * Function that casts its argument to F and returns the result of a static R8 helper given the
 * stored F value first and the argument second.
 */
package com.android.tools.r8;

import com.android.tools.r8.graph.F;

import java.util.function.Function;

// R8::_lambda$EkwoGcsrjqBkckZZrp2DYkDiWs0
public final class _$$Lambda$R8$EkwoGcsrjqBkckZZrp2DYkDiWs0 implements Function {
  public final F f$0;

  public _$$Lambda$R8$EkwoGcsrjqBkckZZrp2DYkDiWs0(F factory) {
    this.f$0 = factory;
  }

  @Override
  public final Object apply(Object dexType) {
    // The stored value and the argument share the type F, so their order matters to the helper and
    // is not checked by the compiler.
    return R8._lambda$EkwoGcsrjqBkckZZrp2DYkDiWs0(this.f$0, (F) dexType);
  }
}
