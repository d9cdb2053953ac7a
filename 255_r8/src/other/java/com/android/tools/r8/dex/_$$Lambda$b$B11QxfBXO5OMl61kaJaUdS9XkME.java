/*
 * Function that maps each v.a.r.k value to the result of a static helper of b, which also receives
 * the captured List.
 */
package com.android.tools.r8.dex;

import java.util.List;
import java.util.function.Function;

public final class _$$Lambda$b$B11QxfBXO5OMl61kaJaUdS9XkME implements Function {
    public final List f$0;

    public _$$Lambda$b$B11QxfBXO5OMl61kaJaUdS9XkME(List list) {
        this.f$0 = list;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // The List is passed by reference on every call, so the helper sees any elements added
        // earlier.
        return b._lambda$B11QxfBXO5OMl61kaJaUdS9XkME(this.f$0, (com.android.tools.r8.v.a.r.k) obj);
    }
}
