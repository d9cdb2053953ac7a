/*
 * Function that casts its argument to v.a.r.c and returns the result of a static R8 helper given
 * the stored shaking.w value and that argument.
 */
package com.android.tools.r8;

import com.android.tools.r8.shaking.w;

import java.util.function.Function;

// R8::_lambda$zhw4ZsY_hny64cb6AzS6sd9V7eI
public final class _$$Lambda$R8$zhw4ZsY_hny64cb6AzS6sd9V7eI implements Function {
  public final w f$0;

  public _$$Lambda$R8$zhw4ZsY_hny64cb6AzS6sd9V7eI(w configuration) {
    this.f$0 = configuration;
  }

  @Override
  public final Object apply(Object result) {
    // An object of another type fails the cast before the helper is called.
    return R8._lambda$zhw4ZsY_hny64cb6AzS6sd9V7eI(this.f$0, (com.android.tools.r8.v.a.r.c) result);
  }
}
