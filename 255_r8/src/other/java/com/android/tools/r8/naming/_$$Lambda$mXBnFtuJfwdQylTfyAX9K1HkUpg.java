/*
 * Consumer that adds each accepted value, cast to e0, to the end of a captured List.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;

import java.util.List;
import java.util.function.Consumer;

public final class _$$Lambda$mXBnFtuJfwdQylTfyAX9K1HkUpg implements Consumer {
  public final /* synthetic */ List f$0;

  public /* synthetic */ _$$Lambda$mXBnFtuJfwdQylTfyAX9K1HkUpg(List list) {
    this.f$0 = list;
  }

  public final void accept(Object obj) {
    // The boolean returned by add is discarded, and a value that is not an e0 fails its cast
    // first.
    this.f$0.add((e0) obj);
  }
}
