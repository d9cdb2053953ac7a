/*
 * An Iterable over an X instance and a Predicate; every iterator call asks another static helper
 * on X for a new Iterator.
 */
package com.android.tools.r8.lambdas2;

import java.util.Iterator;
import java.util.function.Predicate;

public final class _$$Lambda$X$spwaAtN__QMx66kyr2wAIKtm0QQ implements Iterable {
    public final X f$0;
    public final Predicate f$1;

    public _$$Lambda$X$spwaAtN__QMx66kyr2wAIKtm0QQ(X owner, Predicate predicate) {
        this.f$0 = owner;
        this.f$1 = predicate;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        // The helper runs again on each call, so two loops over this Iterable never share one
        // Iterator object created here.
        return X._lambda$spwaAtN__QMx66kyr2wAIKtm0QQ(this.f$0, this.f$1);
    }
}
