// Stand-in for CIDR's com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind: the family of a compiler.
package com.jetbrains.cidr.lang.workspace.compiler

enum class OCCompilerKind { CLANG, GCC, UNKNOWN }
