/*
 * Implements a0.a so a BackportedMethodList step can be run later: run() calls a static
 * BackportedMethodList helper with the command, the m0 value and the ExecutorService stored at
 * construction.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.a0;
import com.android.tools.r8.utils.m0;

import java.util.concurrent.ExecutorService;

// BackportedMethodList::_lambda$hoY5R0sI40Dvi_BXEl1WXMxQV4U
public final class _$$Lambda$BackportedMethodList$hoY5R0sI40Dvi_BXEl1WXMxQV4U implements a0.a {
  public final BackportedMethodListCommand f$0;
  public final m0 f$1;
  public final ExecutorService f$2;

  public _$$Lambda$BackportedMethodList$hoY5R0sI40Dvi_BXEl1WXMxQV4U(BackportedMethodListCommand command, m0 timing, ExecutorService service) {
    this.f$0 = command;
    this.f$1 = timing;
    this.f$2 = service;
  }

  @Override
  public final void run() {
    // The fields never change, so each run() call invokes the helper again with the same three
    // objects in the same order.
    BackportedMethodList._lambda$hoY5R0sI40Dvi_BXEl1WXMxQV4U(f$0, f$1, f$2);
  }
}
