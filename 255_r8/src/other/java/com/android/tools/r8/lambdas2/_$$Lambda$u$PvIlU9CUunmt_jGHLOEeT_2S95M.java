/*
 * A BiConsumer that keeps an r0 value and two Lists and passes them, with each incoming pair, to a
 * static helper on u.
 */
package com.android.tools.r8.lambdas2;

import java.util.List;
import java.util.function.BiConsumer;

public final class _$$Lambda$u$PvIlU9CUunmt_jGHLOEeT_2S95M implements BiConsumer {
    public final com.android.tools.r8.graph.r0 f$0;
    public final List f$1;
    public final List f$2;

    /**
     * The two Lists are passed to the helper in this order on every call, so anything it adds to
     * them accumulates across pairs.
     */
    public _$$Lambda$u$PvIlU9CUunmt_jGHLOEeT_2S95M(com.android.tools.r8.graph.r0 origin, List firstList, List secondList) {
        this.f$0 = origin;
        this.f$1 = firstList;
        this.f$2 = secondList;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object candidate, Object value) {
        // Only the first argument is cast, to r0; the second is forwarded with no cast, so its
        // type is checked, if at all, in the helper.
        u._lambda$PvIlU9CUunmt_jGHLOEeT_2S95M(this.f$0, this.f$1, this.f$2, (com.android.tools.r8.graph.r0) candidate, value);
    }
}
