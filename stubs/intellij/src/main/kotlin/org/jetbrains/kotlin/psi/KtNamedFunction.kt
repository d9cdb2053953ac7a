// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtNamedFunction: a `fun` declaration.
package org.jetbrains.kotlin.psi

interface KtNamedFunction : KtFunction
