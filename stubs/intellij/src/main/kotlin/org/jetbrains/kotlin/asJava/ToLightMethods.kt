// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.asJava.toLightMethods: the Java methods a Kotlin declaration
// compiles to (here one for a function, none for anything else).
package org.jetbrains.kotlin.asJava

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import org.jetbrains.kotlin.asJava.elements.KtLightMethod
import org.jetbrains.kotlin.psi.KtFunction

fun PsiElement.toLightMethods(): List<PsiMethod> = listOfNotNull((this as? KtFunction)?.let { KtLightMethod(it) })
