/*
 * Binds a type node and a class node so that ClassDispatcher.mapClass can run as a Function over
 * further type nodes.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.graph.ClassNode;
import com.android.tools.r8.graph.TypeNode;

import java.util.function.Function;

public final class ClassMappingFunction implements Function {
    public final TypeNode f$0;
    public final ClassNode f$1;

    public ClassMappingFunction(TypeNode typeNode, ClassNode classNode) {
        this.f$0 = typeNode;
        this.f$1 = classNode;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // The stored nodes come first and the applied TypeNode last, matching the parameter order
        // of mapClass.
        return ClassDispatcher.mapClass(this.f$0, this.f$1, (TypeNode) obj);
    }
}
