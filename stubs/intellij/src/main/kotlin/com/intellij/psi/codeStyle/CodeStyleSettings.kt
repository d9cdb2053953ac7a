// Stand-in for the IntelliJ Platform's com.intellij.psi.codeStyle.CodeStyleSettings: a code style scheme, kept as the
// XML it was read from.
package com.intellij.psi.codeStyle

class CodeStyleSettings(val schemeXml: String = "")
