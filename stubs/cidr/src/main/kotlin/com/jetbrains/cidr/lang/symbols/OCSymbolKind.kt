// Stand-in for CIDR's com.jetbrains.cidr.lang.symbols.OCSymbolKind: what a C/C++ symbol declares.
package com.jetbrains.cidr.lang.symbols

enum class OCSymbolKind { TYPEDEF, STRUCT_FIELD, FUNCTION_DECLARATION, FUNCTION_PREDECLARATION }
