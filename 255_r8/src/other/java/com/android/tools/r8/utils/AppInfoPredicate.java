/*
 * Offers AppInfo.accepts as a Predicate, keeping the constructor argument fixed as the first
 * argument of every call.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.ClassFileResourceProvider;

import java.util.function.Predicate;

public final class AppInfoPredicate implements Predicate {
    public final com.android.tools.r8.s.a.a.b.Y f$0;

    public AppInfoPredicate(com.android.tools.r8.s.a.a.b.Y y) {
        this.f$0 = y;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // Each tested object must be a ClassFileResourceProvider or null, or the cast throws.
        return AppInfo.accepts(this.f$0, (ClassFileResourceProvider) obj);
    }
}
