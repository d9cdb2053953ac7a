/*
 * Predicate that casts its argument to n0 and returns the boolean that a static R8 helper gives
 * for the stored R8 instance and that argument.
 */
package com.android.tools.r8;

import com.android.tools.r8.graph.n0;

import java.util.function.Predicate;

// R8::_lambda$pNFd4Qls9_oTUkgZF4Ai0ryBpcA
public final class _$$Lambda$R8$pNFd4Qls9_oTUkgZF4Ai0ryBpcA implements Predicate {
  public final R8 f$0;

  public _$$Lambda$R8$pNFd4Qls9_oTUkgZF4Ai0ryBpcA(R8 r8) {
    this.f$0 = r8;
  }

  @Override
  public final boolean test(Object dexProgramClass) {
    // An object that is not an n0 fails the cast instead of yielding false.
    return R8._lambda$pNFd4Qls9_oTUkgZF4Ai0ryBpcA(this.f$0, (n0) dexProgramClass);
  }
}
