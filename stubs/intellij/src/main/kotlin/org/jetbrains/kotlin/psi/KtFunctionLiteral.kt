// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtFunctionLiteral: a lambda (this host's parser skips
// bodies, so it makes none).
package org.jetbrains.kotlin.psi

interface KtFunctionLiteral : KtFunction
