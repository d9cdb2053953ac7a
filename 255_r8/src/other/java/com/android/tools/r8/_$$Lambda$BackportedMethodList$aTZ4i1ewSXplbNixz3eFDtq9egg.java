/*
 * Consumer that casts each accepted value to String and passes it, after the
 * BackportedMethodListCommand stored at construction, to a static BackportedMethodList helper; a
 * value that is not a String fails the cast.
 */
package com.android.tools.r8;

import java.util.function.Consumer;

// BackportedMethodList::_lambda$aTZ4i1ewSXplbNixz3eFDtq9egg
public final class _$$Lambda$BackportedMethodList$aTZ4i1ewSXplbNixz3eFDtq9egg implements Consumer {
  public final BackportedMethodListCommand f$0;

  public _$$Lambda$BackportedMethodList$aTZ4i1ewSXplbNixz3eFDtq9egg(BackportedMethodListCommand command) {
    this.f$0 = command;
  }

  @Override
  public final void accept(Object arg) {
    BackportedMethodList._lambda$aTZ4i1ewSXplbNixz3eFDtq9egg(f$0, (String) arg);
  }
}
