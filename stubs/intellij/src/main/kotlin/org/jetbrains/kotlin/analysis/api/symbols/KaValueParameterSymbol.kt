// Stand-in for the Kotlin analysis API's org.jetbrains.kotlin.analysis.api.symbols.KaValueParameterSymbol: a resolved
// parameter.
package org.jetbrains.kotlin.analysis.api.symbols

import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.name.Name

interface KaValueParameterSymbol : KaDeclarationSymbol {
  val name: Name

  val returnType: KaType
}
