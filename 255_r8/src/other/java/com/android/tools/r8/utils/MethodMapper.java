/*
 * Binds a translator and one encoded method so that MethodTranslator.mapMethod can run as a
 * Function over other encoded methods.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.graph.DexEncodedMethod;

import java.util.function.Function;

public final class MethodMapper implements Function {
    public final MethodTranslator f$0;
    public final DexEncodedMethod f$1;

    public MethodMapper(MethodTranslator methodTranslator, DexEncodedMethod dexEncodedMethod) {
        this.f$0 = methodTranslator;
        this.f$1 = dexEncodedMethod;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // Every apply call uses the same stored method as the second argument and the applied one
        // as the third.
        return MethodTranslator.mapMethod(this.f$0, this.f$1, (DexEncodedMethod) obj);
    }
}
