// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtConstructor: a primary or secondary constructor.
package org.jetbrains.kotlin.psi

interface KtConstructor<T : KtConstructor<T>> : KtFunction
