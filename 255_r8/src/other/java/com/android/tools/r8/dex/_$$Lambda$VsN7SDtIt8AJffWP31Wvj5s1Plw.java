/*
 * Consumer that appends each item, cast to r0, to the end of the captured List.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.r0;

import java.util.List;
import java.util.function.Consumer;

public final class _$$Lambda$VsN7SDtIt8AJffWP31Wvj5s1Plw implements Consumer {
    public final List f$0;

    public _$$Lambda$VsN7SDtIt8AJffWP31Wvj5s1Plw(List list) {
        this.f$0 = list;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Items are added in the order they are accepted, and a List that rejects add throws
        // UnsupportedOperationException.
        this.f$0.add((r0) obj);
    }
}
