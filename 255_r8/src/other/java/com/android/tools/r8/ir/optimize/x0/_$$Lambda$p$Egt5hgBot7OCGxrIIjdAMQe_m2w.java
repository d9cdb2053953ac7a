/*
 * Binds a p instance, an f0 and a y0.b into a Function on l0 values: apply casts its argument to
 * l0 and returns the result of a static helper on p. That helper receives the three bound values
 * and then the argument.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.f0;
import com.android.tools.r8.graph.l0;
import com.android.tools.r8.graph.y0;

import java.util.function.Function;

public final class _$$Lambda$p$Egt5hgBot7OCGxrIIjdAMQe_m2w implements Function {
    public final p f$0;
    public final f0 f$1;
    public final y0.b f$2;

    public _$$Lambda$p$Egt5hgBot7OCGxrIIjdAMQe_m2w(p outer, f0 item, y0.b option) {
        this.f$0 = outer;
        this.f$1 = item;
        this.f$2 = option;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return p._lambda$Egt5hgBot7OCGxrIIjdAMQe_m2w(this.f$0, this.f$1, this.f$2, (l0) obj);
    }
}
