/*
 * Function bound to an s, a q0 and an e0; apply casts its argument to s and returns what a static
 * helper on s yields for all four values.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;
import com.android.tools.r8.graph.q0;

import java.util.function.Function;

public final class _$$Lambda$s$33JXITOBr4wJK3V7HV8wMB_wNxo implements Function {
  public final /* synthetic */ s f$0;
  public final /* synthetic */ q0 f$1;
  public final /* synthetic */ e0 f$2;

  public /* synthetic */ _$$Lambda$s$33JXITOBr4wJK3V7HV8wMB_wNxo(s owner, q0 item, e0 secondItem) {
    this.f$0 = owner;
    this.f$1 = item;
    this.f$2 = secondItem;
  }

  public final Object apply(Object obj) {
    // Two values of type s reach the helper: the captured one first and the incoming one last, so
    // swapping them would change which one the helper treats as which.
    return s._lambda$33JXITOBr4wJK3V7HV8wMB_wNxo(
        this.f$0, this.f$1, this.f$2, (s) obj);
  }
}
