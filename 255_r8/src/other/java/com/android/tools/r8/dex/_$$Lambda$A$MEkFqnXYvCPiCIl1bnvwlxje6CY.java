/*
 * UnaryOperator on w1 values that binds two w1 values at construction and, on each apply, hands
 * both plus the operand to a different static helper of A.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.code.w1;

import java.util.function.UnaryOperator;

public final class _$$Lambda$A$MEkFqnXYvCPiCIl1bnvwlxje6CY implements UnaryOperator {
    public final w1 f$0;
    public final w1 f$1;

    public _$$Lambda$A$MEkFqnXYvCPiCIl1bnvwlxje6CY(w1 first, w1 second) {
        this.f$0 = first;
        this.f$1 = second;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // Argument order matches the constructor, first then second, with the cast operand last.
        return A._lambda$MEkFqnXYvCPiCIl1bnvwlxje6CY(this.f$0, this.f$1, (w1) obj);
    }
}
