// Stand-in for CIDR's com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol: a declared C/C++ function.
package com.jetbrains.cidr.lang.symbols.cpp

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.OCSymbolKind

class OCFunctionSymbol(name: String, kind: OCSymbolKind, containingFile: VirtualFile?, offset: Int) :
  OCSymbol(name, kind, containingFile, offset)
