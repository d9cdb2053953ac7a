// Stand-in for the Kotlin analysis API's org.jetbrains.kotlin.analysis.api.symbols.KaDeclarationSymbol: a resolved
// declaration.
package org.jetbrains.kotlin.analysis.api.symbols

interface KaDeclarationSymbol
