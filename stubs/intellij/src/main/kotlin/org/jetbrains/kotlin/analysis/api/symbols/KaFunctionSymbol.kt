// Stand-in for the Kotlin analysis API's org.jetbrains.kotlin.analysis.api.symbols.KaFunctionSymbol: a resolved
// function or constructor.
package org.jetbrains.kotlin.analysis.api.symbols

import org.jetbrains.kotlin.analysis.api.types.KaType

interface KaFunctionSymbol : KaDeclarationSymbol {
  val receiverParameter: KaReceiverParameterSymbol?

  val valueParameters: List<KaValueParameterSymbol>

  val returnType: KaType
}
