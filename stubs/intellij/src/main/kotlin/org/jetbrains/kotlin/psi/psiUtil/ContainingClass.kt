// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.psiUtil.containingClass: the class an element lies in.
package org.jetbrains.kotlin.psi.psiUtil

import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtElement

fun KtElement.containingClass(): KtClass? = generateSequence(parent) { it.parent }.firstOrNull { it is KtClass } as KtClass?
