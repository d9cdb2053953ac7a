// Stand-in for CIDR's com.jetbrains.cidr.lang.parser.OCPunctuatorElementType: a punctuator token kind, e.g. `->`.
package com.jetbrains.cidr.lang.parser

import com.intellij.psi.tree.IElementType

class OCPunctuatorElementType(val name: String) : IElementType(name)
