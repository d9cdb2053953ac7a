// Stand-in for the Kotlin analysis API's org.jetbrains.kotlin.analysis.api.KaSession: the scope K2 analysis runs in.
// This host's Kotlin stand-in runs in K1 mode (KotlinPluginModeProvider), so no session is ever made.
package org.jetbrains.kotlin.analysis.api

import org.jetbrains.kotlin.analysis.api.renderer.types.KaTypeRenderer
import org.jetbrains.kotlin.analysis.api.symbols.KaDeclarationSymbol
import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.types.Variance

interface KaSession {
  val KtDeclaration.symbol: KaDeclarationSymbol

  fun KaType.render(renderer: KaTypeRenderer, position: Variance): String
}
