/*
 * A Consumer bound to one j instance that forwards each K0 item to a static helper on j.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Consumer;

public final class _$$Lambda$j$ZT5WMg9kaaOXhoOJCBs34kSB6dw implements Consumer {
    public final j f$0;

    public _$$Lambda$j$ZT5WMg9kaaOXhoOJCBs34kSB6dw(j owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object item) {
        // The cast to K0 throws ClassCastException for any other item type; null items reach the
        // helper unchanged.
        j._lambda$ZT5WMg9kaaOXhoOJCBs34kSB6dw(this.f$0, (K0) item);
    }
}
