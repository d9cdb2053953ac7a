/*
 * Wraps one primitive symbol and renders it three ways: as the JNI C type name, as the
 * one-character JVM descriptor taken from the symbol, and as the Java keyword. Every symbol, VOID
 * included, has a case in each of the two `when` mappings, so neither can fail.
 */
package com.android.tools.ndk.jni.model

/**
 * A JVM primitive type (byte, short, char, int, long, void, float, double, boolean).
 */
data class JvmPrimitiveType(val symbol: JvmPrimitiveTypeSymbol): JvmType() {

    /**
     * Primitives never come from a type parameter, so the generic flag is fixed at false.
     */
    override fun isDerivedFromGenericType(): Boolean = false

    override fun toJniType(): String = when (symbol) {
        JvmPrimitiveTypeSymbol.VOID -> "void"
        JvmPrimitiveTypeSymbol.BOOLEAN -> "jboolean"
        JvmPrimitiveTypeSymbol.BYTE -> "jbyte"
        JvmPrimitiveTypeSymbol.CHAR -> "jchar"
        JvmPrimitiveTypeSymbol.SHORT -> "jshort"
        JvmPrimitiveTypeSymbol.INT -> "jint"
        JvmPrimitiveTypeSymbol.LONG -> "jlong"
        JvmPrimitiveTypeSymbol.FLOAT -> "jfloat"
        JvmPrimitiveTypeSymbol.DOUBLE -> "jdouble"
    }

    /**
     * Uses the descriptor character, so LONG gives "J" and BOOLEAN gives "Z".
     */
    override fun toJvmType(): String = symbol.jvmName.toString()

    override fun toShortJavaType(): String = when (this.symbol) {
        JvmPrimitiveTypeSymbol.VOID -> "void"
        JvmPrimitiveTypeSymbol.BOOLEAN -> "boolean"
        JvmPrimitiveTypeSymbol.BYTE -> "byte"
        JvmPrimitiveTypeSymbol.CHAR -> "char"
        JvmPrimitiveTypeSymbol.SHORT -> "short"
        JvmPrimitiveTypeSymbol.INT -> "int"
        JvmPrimitiveTypeSymbol.LONG -> "long"
        JvmPrimitiveTypeSymbol.FLOAT -> "float"
        JvmPrimitiveTypeSymbol.DOUBLE -> "double"
    }
}
