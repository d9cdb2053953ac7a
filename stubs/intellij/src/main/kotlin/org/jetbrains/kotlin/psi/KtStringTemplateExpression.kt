// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtStringTemplateExpression: a string literal.
package org.jetbrains.kotlin.psi

interface KtStringTemplateExpression : KtExpression {
  /** The literal's parts between its quotes (text and templates). */
  val entries: Array<KtStringTemplateEntry>
}
