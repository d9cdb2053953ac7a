/*
 * Names a native function, either by a recognized JNI-style name or by a plain name.
 * findCxxDeclarations looks that name up in the project-wide symbol cache and wraps each matching
 * C/C++ declaration in a NativeMethodInfo.
 */
package com.android.tools.ndk.jni.model

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache
import kotlin.jvm.JvmStatic

sealed class NativeMethodId {
    abstract val functionName: String

    companion object {
        @JvmStatic
        fun fromFunctionName(functionName: String): NativeMethodId = JniNativeMethodId.fromJniMethodName(functionName) ?: NormalNativeMethodId(functionName)
    }

    /**
     * Find the C++ function declarations corresponding to this [NativeMethodId]
     */
    fun findCxxDeclarations(project: Project): List<NativeMethodInfo> {
        val result = mutableListOf<OCFunctionDeclaration>()
        OCGlobalProjectSymbolsCache.processByQualifiedName(project, { symbol ->
            if (symbol is OCFunctionSymbol) {
                symbol.locateDefinition(project)?.parent?.let { it as? OCFunctionDeclaration }?.let { result.add(it) }
            }
            // Returning true keeps the cache iterating, so every symbol with this name is visited.
            true
        }, functionName)
        // Duplicates are kept, and each result carries this same id.
        return result.map { NativeMethodInfo(this, it) }
    }
}
