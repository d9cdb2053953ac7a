// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtTypeReference: a type as written (its text).
package org.jetbrains.kotlin.psi

interface KtTypeReference : KtElement
