/*
 * Consumer that casts each accepted object to DataResourceProvider and passes it, after the stored
 * DataResourceProvider.Visitor and V0 value, to a static R8Command.Builder helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.V0;

import java.util.function.Consumer;

// R8Command.Builder::_lambda$Y2HD_WvO_wTZYhWPgMkHRNJMO_w
public final class _$$Lambda$R8Command$Builder$Y2HD_WvO_wTZYhWPgMkHRNJMO_w implements Consumer {
  public final DataResourceProvider.Visitor f$0;
  public final V0 f$1;

  public _$$Lambda$R8Command$Builder$Y2HD_WvO_wTZYhWPgMkHRNJMO_w(DataResourceProvider.Visitor visitor, V0 holder) {
    this.f$0 = visitor;
    this.f$1 = holder;
  }

  @Override
  public final void accept(Object dataResourceProvider) {
    // The same visitor and V0 value go to the helper for every provider accepted, so state they
    // hold carries over from one provider to the next.
    R8Command.Builder._lambda$Y2HD_WvO_wTZYhWPgMkHRNJMO_w(this.f$0, this.f$1, (DataResourceProvider) dataResourceProvider);
  }
}
