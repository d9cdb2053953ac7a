/*
 * Defers a ClassDispatcher.createSupplier call until get is invoked, capturing a name lookup, a
 * method reference and an encoded method.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.graph.DexEncodedMethod;
import com.android.tools.r8.graph.MethodReference;
import com.android.tools.r8.naming.lookup.NameLookup;

public final class MethodSupplier implements com.android.tools.r8.s.a.a.a.M {
    public final NameLookup f$0;
    public final MethodReference f$1;
    public final DexEncodedMethod f$2;

    public MethodSupplier(NameLookup nameLookup, MethodReference methodReference, DexEncodedMethod dexEncodedMethod) {
        this.f$0 = nameLookup;
        this.f$1 = methodReference;
        this.f$2 = dexEncodedMethod;
    }

    @Override // com.android.tools.r8.s.a.a.a.M
    public final Object get() {
        // Nothing is cached here: every get calls createSupplier again with the same three stored
        // values and returns a fresh result.
        return ClassDispatcher.createSupplier(this.f$0, this.f$1, this.f$2);
    }
}
