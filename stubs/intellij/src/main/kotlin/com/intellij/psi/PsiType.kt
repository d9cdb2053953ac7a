// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiType: the type of a Java expression or declaration.
package com.intellij.psi

abstract class PsiType {
  /** The type as Java source shows it, with short class names. */
  abstract val presentableText: String

  override fun toString() = presentableText

  companion object {
    @JvmField val VOID = PsiPrimitiveType("void")
    @JvmField val BOOLEAN = PsiPrimitiveType("boolean")
    @JvmField val BYTE = PsiPrimitiveType("byte")
    @JvmField val CHAR = PsiPrimitiveType("char")
    @JvmField val SHORT = PsiPrimitiveType("short")
    @JvmField val INT = PsiPrimitiveType("int")
    @JvmField val LONG = PsiPrimitiveType("long")
    @JvmField val FLOAT = PsiPrimitiveType("float")
    @JvmField val DOUBLE = PsiPrimitiveType("double")
    /** The type of the null literal. */
    @JvmField val NULL = PsiPrimitiveType("null")
  }
}
