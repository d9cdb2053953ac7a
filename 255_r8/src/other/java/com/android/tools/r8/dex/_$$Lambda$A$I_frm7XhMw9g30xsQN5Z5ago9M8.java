/*
 * UnaryOperator on w1 values that binds two w1 values at construction and, on each apply, hands
 * both plus the operand to a static helper of A.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.code.w1;

import java.util.function.UnaryOperator;

public final class _$$Lambda$A$I_frm7XhMw9g30xsQN5Z5ago9M8 implements UnaryOperator {
    public final w1 f$0;
    public final w1 f$1;

    public _$$Lambda$A$I_frm7XhMw9g30xsQN5Z5ago9M8(w1 first, w1 second) {
        this.f$0 = first;
        this.f$1 = second;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // Captured values go first and second, in constructor order, and the operand goes last,
        // after its cast to w1.
        return A._lambda$I_frm7XhMw9g30xsQN5Z5ago9M8(this.f$0, this.f$1, (w1) obj);
    }
}
