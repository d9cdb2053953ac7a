package com.google.aiplugin.rag.codemap

import org.jetbrains.uast.UClass
import org.jetbrains.uast.UField
import org.jetbrains.uast.UFile
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UastVisitor

/**
 * Writes a file's code map into [builder]: its package, then each class with its fields and method signatures, one
 * line each, indented by nesting (bodies left out).
 */
class CodeMapUastVisitor : UastVisitor {
  val builder = StringBuilder()
  private var depth = 0

  private fun line(text: String) {
    builder.append("  ".repeat(depth)).append(text).append('\n')
  }

  override fun visitFile(node: UFile): Boolean {
    if (node.packageName.isNotEmpty()) line("package ${node.packageName}\n")
    return false
  }

  override fun visitClass(node: UClass): Boolean {
    line("class ${node.name}")
    depth++
    return false
  }

  override fun afterVisitClass(node: UClass) {
    depth--
  }

  override fun visitField(node: UField): Boolean {
    line("val ${node.name}")
    return true
  }

  override fun visitMethod(node: UMethod): Boolean {
    line("fun ${node.name}(${node.parameters.joinToString()})" + (node.returnTypeText?.let { ": $it" } ?: ""))
    return true
  }
}
