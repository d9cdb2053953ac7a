/*
 * Callable that defers a call to a static helper of a.a_2 with a captured a1, ProgramResource and
 * w, and returns whatever that helper returns.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.ProgramResource;
import com.android.tools.r8.graph.a1;

import java.util.concurrent.Callable;

public final class _$$Lambda$a$a$YZrZC_TUD_m_BBgnDbf9QiMUjJI implements Callable {
    public final a1 f$0;
    public final ProgramResource f$1;
    public final com.android.tools.r8.graph.w f$2;

    public _$$Lambda$a$a$YZrZC_TUD_m_BBgnDbf9QiMUjJI(a1 source, ProgramResource programResource, com.android.tools.r8.graph.w context) {
        this.f$0 = source;
        this.f$1 = programResource;
        this.f$2 = context;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        // Any exception from the helper leaves call unchanged; under an ExecutorService it shows
        // up wrapped in ExecutionException from Future.get.
        return a.a_2._lambda$YZrZC_TUD_m_BBgnDbf9QiMUjJI(this.f$0, this.f$1, this.f$2);
    }
}
