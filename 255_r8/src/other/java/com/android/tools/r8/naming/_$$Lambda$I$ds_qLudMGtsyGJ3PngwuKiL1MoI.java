package com.android.tools.r8.naming;

import com.android.tools.r8.graph.h0;
import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$I$ds_qLudMGtsyGJ3PngwuKiL1MoI implements Function {
  public final /* synthetic */ I f$0;
  public final /* synthetic */ h0 f$1;

  public /* synthetic */ _$$Lambda$I$ds_qLudMGtsyGJ3PngwuKiL1MoI(I owner, h0 item) {
    this.f$0 = owner;
    this.f$1 = item;
  }

  public final Object apply(Object obj) {
    // Order of arguments to the helper is the I, then the h0, then the incoming r0.
    return I._lambda$ds_qLudMGtsyGJ3PngwuKiL1MoI(this.f$0, this.f$1, (r0) obj);
  }
}
