// Stand-in for the Kotlin analysis API's org.jetbrains.kotlin.analysis.api.analyze: runs K2 analysis of an element.
// This host's Kotlin stand-in runs in K1 mode (KotlinPluginModeProvider.isK2Mode() is false), so callers take the
// descriptor path and this is not reached.
package org.jetbrains.kotlin.analysis.api

import org.jetbrains.kotlin.psi.KtElement

inline fun <R> analyze(useSiteElement: KtElement, action: KaSession.() -> R): R =
  throw UnsupportedOperationException("K2 analysis of ${useSiteElement.containingKtFile.name}: this host runs the Kotlin plug-in in K1 mode")
