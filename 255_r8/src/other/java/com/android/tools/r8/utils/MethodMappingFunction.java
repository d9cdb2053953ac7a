/*
 * Lets ClassDispatcher.mapMethods run as a Function over type nodes, always using the map and
 * class node given at construction.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.graph.ClassNode;
import com.android.tools.r8.graph.TypeNode;

import java.util.Map;
import java.util.function.Function;

public final class MethodMappingFunction implements Function {
    public final Map f$0;
    public final ClassNode f$1;

    public MethodMappingFunction(Map map, ClassNode classNode) {
        this.f$0 = map;
        this.f$1 = classNode;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // The map is held by reference, so changes made to it after construction are seen by later
        // apply calls.
        return ClassDispatcher.mapMethods(this.f$0, this.f$1, (TypeNode) obj);
    }
}
