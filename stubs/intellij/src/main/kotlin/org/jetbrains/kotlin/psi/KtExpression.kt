// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtExpression: a Kotlin expression (declarations too).
package org.jetbrains.kotlin.psi

interface KtExpression : KtElement
