/*
 * Predicate that casts each argument to E and defers to a different static helper on E, passing
 * along the s.a value captured at construction; a non-E argument fails with ClassCastException.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Predicate;

public final class _$$Lambda$E$QHdye8iQkwxfjZTp6VZFlRKHXho implements Predicate {
    public final com.android.tools.r8.s.a.a.a.s.a f$0;
    
    public _$$Lambda$E$QHdye8iQkwxfjZTp6VZFlRKHXho(final com.android.tools.r8.s.a.a.a.s.a arg) {
        this.f$0 = arg;
    }
    
    @Override
    public final boolean test(final Object o) {
        return E._lambda$QHdye8iQkwxfjZTp6VZFlRKHXho(this.f$0, (E)o);
    }
}
