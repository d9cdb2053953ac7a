// Stand-in for CIDR's com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind: the clang compiler kind.
package com.jetbrains.cidr.lang.workspace.compiler

@JvmField
val ClangCompilerKind: OCCompilerKind = OCCompilerKind.CLANG
