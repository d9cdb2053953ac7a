/*
 * Wraps a captured Function so that each input, cast to o, is handed together with it to a static
 * helper on X, whose return value becomes the result.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Function;

public final class _$$Lambda$X$EKQQmqUmYmi6bOPahCCy9YKFuPg implements Function {
    public final Function f$0;

    public _$$Lambda$X$EKQQmqUmYmi6bOPahCCy9YKFuPg(Function function) {
        this.f$0 = function;
    }

    @Override // java.util.function.Function
    public final Object apply(Object value) {
        // Which of the two arguments the helper applies first is decided there; here only the cast
        // can fail.
        return X._lambda$EKQQmqUmYmi6bOPahCCy9YKFuPg(this.f$0, (o) value);
    }
}
