/*
 * Turns a PSI element from Java, Kotlin or C/C++ code into a MethodInfo, either the JVM kind or
 * the native kind. fromPsiElement matches the element itself first, then climbs to a parent when
 * it is given a name token or declarator. fromIdentifier is stricter: it only accepts a name token
 * whose direct parent (or, for native code, grandparent) is the declaration.
 */
package com.android.tools.ndk.jni.model

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiIdentifier
import com.intellij.psi.PsiMethod
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.Contract
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtFunction

sealed class MethodInfo {
    /**
     * The element the method was recognized from, such as the Java method, Kotlin function or
     * native declaration.
     */
    abstract val psiElement: PsiElement
    abstract val nameIdentifier: PsiElement

    companion object {
        @JvmOverloads
        @JvmStatic
        @Contract("null -> null")
        fun fromPsiElement(psiElement: PsiElement?, checkParent: Boolean = true): MethodInfo? {
            // Branch order matters because the first matching type wins, so Java identifiers take
            // the one-step PsiIdentifier path before the LeafPsiElement branch. Declarators and
            // identifiers climb once with checkParent false. A leaf keeps checkParent true, so
            // leaf → declarator → function declaration still resolves.
            return when (psiElement) {
                is PsiMethod -> JvmMethodInfo.fromJavaMethod(psiElement)
                is KtFunction -> JvmMethodInfo.fromKotlinFunction(psiElement)
                is OCFunctionDeclaration -> NativeMethodInfo.fromOcFunctionDeclaration(psiElement)
                is OCDeclarator, is PsiIdentifier -> if (checkParent) fromPsiElement(psiElement.parent, false) else null
                is LeafPsiElement -> if (checkParent) fromPsiElement(psiElement.parent, true) else null
                else -> null
            }
        }

        /**
         * Recognize [MethodInfo] from a named identifier.
         *
         * For Java: [PsiIdentifier] in a method declaration
         * For Kotlin: [LeafPsiElement] identifying a [KtFunction]
         * For Native: [LeafPsiElement] as child of an [OCDeclarator] in an [OCFunctionDeclaration]
         */
        @JvmStatic
        @Contract("null -> null")
        fun fromIdentifier(psiElement: PsiElement?): MethodInfo? {
            // For Kotlin the token must have IDENTIFIER type, so keyword tokens such as `fun`
            // under the same KtFunction give null.
            return when (psiElement) {
                is PsiIdentifier -> psiElement.parent.let { it as? PsiMethod }?.let { JvmMethodInfo.fromJavaMethod(it) }
                is LeafPsiElement -> when (val parent = psiElement.parent) {
                    is KtFunction -> if (psiElement.elementType == KtTokens.IDENTIFIER) JvmMethodInfo.fromKotlinFunction(parent) else null
                    is OCDeclarator -> (parent.parent as? OCFunctionDeclaration)?.let { NativeMethodInfo.fromOcFunctionDeclaration(it) }
                    else -> null
                }
                else -> null
            }
        }
    }
}
