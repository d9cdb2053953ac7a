/*
 * Models a JVM type as a sealed hierarchy that renders itself as JNI, JVM descriptor and short
 * Java names. It builds instances from four sources: IntelliJ PSI types, K1 Kotlin types, K2
 * analysis-API types and descriptor strings. Each builder recurses on array element types and
 * wraps the result in JvmArrayType, maps primitives to JvmPrimitiveType, and turns everything else
 * into JvmObjectType, which carries a throwable flag and a flag for types reached through a type
 * parameter. The PSI and Kotlin builders can return null when no class name can be resolved, while
 * the string parser throws IllegalArgumentException, which fromJvmStringOrNull turns into null.
 */
package com.android.tools.ndk.jni.model

import com.android.tools.ndk.jni.utils.isThrowable
import com.intellij.psi.PsiArrayType
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiPrimitiveType
import com.intellij.psi.PsiType
import com.intellij.psi.PsiTypeParameter
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.types.KaClassType
import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.builtins.KotlinBuiltIns
import org.jetbrains.kotlin.builtins.PrimitiveType
import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.descriptors.ClassKind
import org.jetbrains.kotlin.descriptors.TypeParameterDescriptor
import org.jetbrains.kotlin.name.FqNameUnsafe
import org.jetbrains.kotlin.resolve.descriptorUtil.getFqNameUnsafe
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.kotlin.types.isError

/**
 * Representation for JVM types (e.g. `Ljava/lang/String;` for `String` or `F` for `float`) and possibility to convert
 * them to their human-readable representation (e.g. `java.lang.String` or `float`).
 */
sealed class JvmType {
    abstract fun toJniType(): String
    abstract fun toJvmType(): String
    abstract fun toShortJavaType(): String
    abstract fun isDerivedFromGenericType(): Boolean

    companion object {
        @JvmStatic
        fun fromJavaType(t: PsiType): JvmType? = when (t) {
            // The type of the null literal maps straight to OBJECT_TYPE, with no class lookup.
            PsiType.NULL -> OBJECT_TYPE
            is PsiPrimitiveType -> JvmPrimitiveType(JvmPrimitiveTypeSymbol.fromPsiPrimitiveType(t))
            is PsiArrayType -> {
                // If the element cannot be converted, the whole array is null, so a String[] whose
                // element class does not resolve yields null rather than an array.
                val elementType = fromJavaType(t.componentType) ?: return null
                JvmArrayType(elementType)
            }
            is PsiClassType -> fromJavaClass(t)
            else -> JvmObjectType(
                FullyQualifiedClassName.fromString("java/lang/Object"),
                t.isThrowable(),
                false
            )
        }

        @JvmStatic
        private fun fromJavaClass(c: PsiClassType, isDerivedFromGenericType: Boolean = false): JvmObjectType? {
            // resolve() can give null for an unresolved class, and that null makes the whole
            // result null at the constructor call below.
            val javaClass = c.resolve()

            // A bounded type parameter is replaced by its first bound, recursing with the generic
            // flag set, so for <T extends Number> T the result is Number's class flagged as
            // generic. With no bounds it becomes java/lang/Object, also flagged.
            if (javaClass is PsiTypeParameter) {
                val referenceType = javaClass.bounds.firstOrNull()
                    ?: return JvmObjectType(
                        FullyQualifiedClassName.fromString("java/lang/Object"),
                        false,
                        true
                    )
                return fromJavaClass(referenceType, true)
            }

            return JvmObjectType(
                FullyQualifiedClassName.fromJavaClass(javaClass ?: return null) ?: return null,
                javaClass.isThrowable(),
                isDerivedFromGenericType
            )
        }

        @JvmStatic
        fun fromKotlinType(
            t: KotlinType,
            isReturnType: Boolean = false,
            forceObjectType: Boolean = false
        ): JvmType? {
            // Error types are unresolved, so no JVM type is produced.
            if (t.isError) return null

            // Unit maps to void only in return position; as a parameter or element type it goes
            // through the ordinary object path.
            if (isReturnType && t.constructor.declarationDescriptor?.getFqNameUnsafe()?.asString() == "kotlin.Unit") {
                return JvmPrimitiveType(JvmPrimitiveTypeSymbol.VOID)
            }

            // Primitive arrays map to an array of the primitive, so IntArray gives an array of
            // INT, and a null element kind makes the result null.
            return if (KotlinBuiltIns.isPrimitiveArray(t)) {
                val elementType = KotlinBuiltIns.getPrimitiveArrayElementType(t)?.let { fromPrimitiveKotlinType(it) } ?: return null
                JvmArrayType(elementType)
            } else if (KotlinBuiltIns.isArray(t)) {
                // Elements of Array<T> are forced onto the object path, so Array<Int> does not
                // become an array of INT the way IntArray does.
                val elementType = fromKotlinType(
                    extractArrayElementType(t),
                    forceObjectType = true
                ) ?: return null
                JvmArrayType(elementType)
            } else if (!forceObjectType && KotlinBuiltIns.isPrimitiveType(t)) {
                fromPrimitiveKotlinType(KotlinBuiltIns.getPrimitiveType(t) ?: return null)
            } else {
                fromObjectKotlinType(t)
            }
        }

        /** [fromKotlinType] for a type of the K2 analysis API. */
        @JvmStatic
        fun fromKtType(
            session: KaSession,
            t: KaType,
            isReturnType: Boolean = false,
            forceObjectType: Boolean = false
        ): JvmType? {
            // Any type that is not a class type, such as a type parameter, becomes
            // java/lang/Object with the generic flag set.
            val classType = t as? KaClassType
                ?: return JvmObjectType(FullyQualifiedClassName.fromString("java/lang/Object"), false, true)
            val fqName = classType.classId.asFqNameString()
            if (isReturnType && fqName == "kotlin.Unit") return JvmPrimitiveType(JvmPrimitiveTypeSymbol.VOID)
            // Matches by name only: for INT, the name is compared with "kotlin.Int" here and with
            // "kotlin.IntArray" on the next line.
            val primitive = PrimitiveType.entries.firstOrNull { fqName == "kotlin.${it.typeName}" }
            val primitiveArray = PrimitiveType.entries.firstOrNull { fqName == "kotlin.${it.typeName}Array" }
            return when {
                primitiveArray != null -> JvmArrayType(fromPrimitiveKotlinType(primitiveArray))
                fqName == "kotlin.Array" -> JvmArrayType(
                    fromKtType(session, classType.typeArguments.firstOrNull()?.type ?: return null, forceObjectType = true) ?: return null
                )
                // A nullable primitive such as Int? skips this case and goes to the object path,
                // as do array elements through forceObjectType.
                primitive != null && !forceObjectType && !t.isMarkedNullable -> fromPrimitiveKotlinType(primitive)
                else -> try {
                    // Unlike the K1 path, the throwable flag is always false here, and no bound of
                    // a type parameter is consulted.
                    JvmObjectType(FullyQualifiedClassName.fromFqNameUnsafe(FqNameUnsafe(fqName)), false, false)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        }

        @JvmStatic
        private fun fromObjectKotlinType(t: KotlinType): JvmType? {
            var descriptor = t.constructor.declarationDescriptor
            var isDerivedFromGenericType = false
            // Walks chains of type parameters (T : R, R : Foo) until it reaches a descriptor that
            // is not a type parameter, setting the generic flag on the way.
            while (descriptor is TypeParameterDescriptor) {
                isDerivedFromGenericType = true

                // It's possible that the generic type extends multiple upperBounds (multiple classes), e.g.
                // `fun <T, R> bar() where T: CharSequence, T: Appendable`
                // The best guess to identity the generic type is to choose the first bound which is neither an
                // interface nor an annotation class, falling back to the first bound (e.g. CharSequence).
                val firstOrAnyUpperBound = descriptor.upperBounds.let { bounds ->
                    bounds.firstOrNull {
                        val classDescriptor = it.constructor.declarationDescriptor as? ClassDescriptor
                        // A bound whose descriptor is not a ClassDescriptor gives a null kind,
                        // which is not in the set, so such a bound also counts as a match.
                        classDescriptor?.kind !in setOf(
                            ClassKind.INTERFACE,
                            ClassKind.ANNOTATION_CLASS
                        )
                    } ?: bounds.first()
                }
                descriptor = firstOrAnyUpperBound.constructor.declarationDescriptor
            }
            // A null descriptor at the end of the walk makes the result null.
            val fqName = descriptor?.getFqNameUnsafe() ?: return null

            // The throwable check uses the original type t, not the bound reached by the loop.
            return try {
                JvmObjectType(
                    FullyQualifiedClassName.fromFqNameUnsafe(fqName),
                    t.isThrowable(),
                    isDerivedFromGenericType
                )
            } catch (e: IllegalArgumentException) {
                return null
            }
        }

        /**
         * Expects an Array type with at least one type argument; index 0 holds the element type.
         */
        @JvmStatic
        private fun extractArrayElementType(t: KotlinType): KotlinType = t.arguments[0].type

        @JvmStatic
        private fun fromPrimitiveKotlinType(t: PrimitiveType): JvmType {
            // Covers Kotlin's eight primitives; VOID has no counterpart here and arises only from
            // Unit in return position or from a 'V' descriptor.
            val symbol = when (t) {
                PrimitiveType.BOOLEAN -> JvmPrimitiveTypeSymbol.BOOLEAN
                PrimitiveType.CHAR -> JvmPrimitiveTypeSymbol.CHAR
                PrimitiveType.BYTE -> JvmPrimitiveTypeSymbol.BYTE
                PrimitiveType.SHORT -> JvmPrimitiveTypeSymbol.SHORT
                PrimitiveType.INT -> JvmPrimitiveTypeSymbol.INT
                PrimitiveType.FLOAT -> JvmPrimitiveTypeSymbol.FLOAT
                PrimitiveType.LONG -> JvmPrimitiveTypeSymbol.LONG
                PrimitiveType.DOUBLE -> JvmPrimitiveTypeSymbol.DOUBLE
            }
            return JvmPrimitiveType(symbol)
        }

        /**
         * Only IllegalArgumentException is turned into null; any other exception propagates.
         */
        @JvmStatic
        fun fromJvmStringOrNull(
            s: String,
            isThrowable: Boolean = false
        ): JvmType? =
            try {
                fromJvmString(s, isThrowable)
            } catch (e: IllegalArgumentException) {
                null
            }

        @JvmStatic
        fun fromJvmString(s: String, isThrowable: Boolean = false): JvmType =
            fromChars(s.iterator(), isThrowable)

        @JvmStatic
        fun fromChars(chars: CharIterator, isThrowable: Boolean = false): JvmType {
            // An empty input, or an input that ends right after '[', throws here.
            if (!chars.hasNext()) throw IllegalArgumentException("Unexpected end of string when parsing JVM type.")
            // Reads exactly one type and leaves the iterator just after it, so trailing characters
            // are not checked. For example, "[[I" gives an array of an array of INT. The
            // isThrowable flag reaches only a top-level object type, because the '[' recursion
            // drops it.
            return when (val c = chars.nextChar()) {
                'L' -> JvmObjectType(FullyQualifiedClassName.fromString(chars.readUntilChar(';')), isThrowable, false)
                '[' -> JvmArrayType(fromChars(chars))
                else -> JvmPrimitiveType(JvmPrimitiveTypeSymbol.fromShortName(c))
            }
        }
    }
}
