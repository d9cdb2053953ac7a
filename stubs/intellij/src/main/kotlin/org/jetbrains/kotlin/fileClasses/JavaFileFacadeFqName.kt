// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.fileClasses.javaFileFacadeFqName: the JVM class that holds a
// Kotlin file's top-level declarations: `@file:JvmName("X")` names it, else the file name with "Kt".
package org.jetbrains.kotlin.fileClasses

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtStringTemplateExpression

val KtFile.javaFileFacadeFqName: FqName
  get() {
    val jvmName = annotationEntries.firstOrNull { it.shortName?.asString() == "JvmName" }
      ?.valueArguments?.firstNotNullOfOrNull { it.argumentExpression as? KtStringTemplateExpression }
      ?.entries?.joinToString("") { it.text }
    val simpleName = jvmName ?: (name.substringBeforeLast('.').replaceFirstChar { it.uppercaseChar() } + "Kt")
    val packageName = packageFqName.asString()
    return FqName(if (packageName.isEmpty()) simpleName else "$packageName.$simpleName")
  }
