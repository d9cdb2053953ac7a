/*
 * Turns Forwarder.forward into a Function, always calling it with the Forwarder given at
 * construction and the applied value.
 */
package com.android.tools.r8.utils;

import java.util.function.Function;

public final class ForwardingFunction implements Function {
    public final Forwarder f$0;

    public ForwardingFunction(Forwarder forwarder) {
        this.f$0 = forwarder;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return Forwarder.forward(this.f$0, obj);
    }
}
