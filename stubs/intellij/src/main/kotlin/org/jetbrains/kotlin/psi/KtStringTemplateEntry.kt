// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtStringTemplateEntry: a part of a string literal.
package org.jetbrains.kotlin.psi

interface KtStringTemplateEntry : KtElement
