package com.android.altlang.soong.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafElement

/** A node of an Android.bp syntax tree: the text from [startOffset] to [endOffset] of its file. */
abstract class BlueprintElement(val startOffset: Int, val endOffset: Int) : PsiElement {
  internal var parentElement: PsiElement? = null
  internal var file: BlueprintFile? = null

  /** The element's direct children, in document order. */
  abstract val childElements: List<PsiElement>

  override val parent: PsiElement?
    get() = parentElement
  override val children: Array<PsiElement>
    get() = childElements.toTypedArray()
  override val text: String
    get() = file!!.source.substring(startOffset, endOffset)
  override val textOffset: Int
    get() = startOffset
  override val containingFile: PsiFile?
    get() = file
  override val project: Project
    get() = file!!.project

  override fun toString() = "${javaClass.simpleName}($text)"
}

/** A name token: a module type, a property or variable name. */
class BlueprintToken(val startOffset: Int, val endOffset: Int) : LeafElement() {
  internal var parentElement: PsiElement? = null
  internal var file: BlueprintFile? = null

  override val parent: PsiElement?
    get() = parentElement
  override val text: String
    get() = file!!.source.substring(startOffset, endOffset)
  override val textOffset: Int
    get() = startOffset
  override val containingFile: PsiFile?
    get() = file
  override val project: Project
    get() = file!!.project

  override fun toString() = "BlueprintToken($text)"
}

/** `type { name: "x", ... }`: a module definition, its properties in [map]. */
class BlueprintModuleDef(val moduleType: BlueprintToken, val map: BlueprintMapExpr, start: Int, end: Int) :
  BlueprintElement(start, end) {
  override val childElements: List<PsiElement>
    get() = listOf(moduleType, map)
}

/** `name: value` inside a module or a map. */
class BlueprintProperty(val nameToken: BlueprintToken, val value: BlueprintExpr, start: Int, end: Int) : BlueprintElement(start, end) {
  val name: String
    get() = nameToken.text

  override val childElements: List<PsiElement>
    get() = listOf(nameToken, value)
}

/** `name = value` or `name += value` at the top of a file. */
class BlueprintAssignment(val nameToken: BlueprintToken, val value: BlueprintExpr, val isAppend: Boolean, start: Int, end: Int) :
  BlueprintElement(start, end) {
  override val childElements: List<PsiElement>
    get() = listOf(nameToken, value)
}

/** A value: string, integer, boolean, variable reference, list, map, or a `+` of values. */
sealed class BlueprintExpr(start: Int, end: Int) : BlueprintElement(start, end) {
  override val childElements: List<PsiElement>
    get() = emptyList()

  /** The text without its surrounding quotes (a string's value as written). */
  val unquotedText: String
    get() = text.let { if (it.length >= 2 && (it[0] == '"' || it[0] == '`') && it.last() == it[0]) it.substring(1, it.length - 1) else it }
}

class BlueprintStringLiteral(val value: String, start: Int, end: Int) : BlueprintExpr(start, end)

class BlueprintIntLiteral(val value: Long, start: Int, end: Int) : BlueprintExpr(start, end)

class BlueprintBoolLiteral(val value: Boolean, start: Int, end: Int) : BlueprintExpr(start, end)

class BlueprintVariableRef(val name: String, start: Int, end: Int) : BlueprintExpr(start, end)

class BlueprintListExpr(val exprList: List<BlueprintExpr>, start: Int, end: Int) : BlueprintExpr(start, end) {
  override val childElements: List<PsiElement>
    get() = exprList
}

class BlueprintMapExpr(val properties: List<BlueprintProperty>, start: Int, end: Int) : BlueprintExpr(start, end) {
  override val childElements: List<PsiElement>
    get() = properties
}

class BlueprintConcatExpr(val operands: List<BlueprintExpr>, start: Int, end: Int) : BlueprintExpr(start, end) {
  override val childElements: List<PsiElement>
    get() = operands
}
