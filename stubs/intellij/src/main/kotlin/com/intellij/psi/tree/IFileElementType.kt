// Stand-in for the IntelliJ Platform's com.intellij.psi.tree.IFileElementType: the type of a file's root node.
package com.intellij.psi.tree

import com.intellij.lang.Language

open class IFileElementType(language: Language?) : IElementType("FILE", language)
