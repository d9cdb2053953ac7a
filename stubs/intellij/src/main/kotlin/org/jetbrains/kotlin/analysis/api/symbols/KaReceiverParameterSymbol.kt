// Stand-in for the Kotlin analysis API's org.jetbrains.kotlin.analysis.api.symbols.KaReceiverParameterSymbol: a
// function's extension receiver.
package org.jetbrains.kotlin.analysis.api.symbols

import org.jetbrains.kotlin.analysis.api.types.KaType

interface KaReceiverParameterSymbol : KaDeclarationSymbol {
  val type: KaType
}
