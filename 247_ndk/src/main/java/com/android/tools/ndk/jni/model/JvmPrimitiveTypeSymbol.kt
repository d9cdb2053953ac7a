/*
 * Lists the primitive kinds with their JVM descriptor characters and converts to them from either
 * a descriptor character or an IntelliJ PSI primitive type. Both lookups throw
 * IllegalArgumentException when the input has no match.
 */
package com.android.tools.ndk.jni.model

import com.intellij.psi.PsiPrimitiveType
import com.intellij.psi.PsiType

enum class JvmPrimitiveTypeSymbol(val jvmName: Char) {

    VOID('V'),
    BOOLEAN('Z'),
    BYTE('B'),
    CHAR('C'),
    SHORT('S'),
    INT('I'),
    LONG('J'),
    FLOAT('F'),
    DOUBLE('D');

    companion object {
        /**
         * Linear search over the nine entries: 'J' gives LONG, while 'L', the object prefix,
         * matches no entry and throws.
         */
        @JvmStatic
        fun fromShortName(c: Char): JvmPrimitiveTypeSymbol = (values().find { it.jvmName == c }
            ?: throw IllegalArgumentException("Invalid char '$c' for primitive type."))

        @JvmStatic
        fun fromPsiPrimitiveType(t: PsiPrimitiveType): JvmPrimitiveTypeSymbol =
            when (t) {
                // Matches by equality against the PsiType constants, so any other PsiPrimitiveType
                // falls through to the throwing else branch.
                PsiType.VOID -> VOID
                PsiType.BOOLEAN -> BOOLEAN
                PsiType.BYTE -> BYTE
                PsiType.CHAR -> CHAR
                PsiType.SHORT -> SHORT
                PsiType.INT -> INT
                PsiType.LONG -> LONG
                PsiType.FLOAT -> FLOAT
                PsiType.DOUBLE -> DOUBLE
                else -> throw IllegalArgumentException("invalid primitive type $t for conversion")
            }
    }
}
