package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation.CodeChunk
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiImportStatementBase
import com.intellij.psi.PsiJavaFile
import javax.lang.model.SourceVersion

private val PACKAGE_LINE = Regex("""^\s*package\s+[\w.]+\s*;?[ \t]*\n?""", RegexOption.MULTILINE)
private val IMPORT_LINE = Regex("""^\s*import\s+(static\s+)?[\w.*]+(\s+as\s+\w+)?\s*;?[ \t]*$""")

/** The code without its `package` lines. */
fun removePackageDeclarations(code: String): String = PACKAGE_LINE.replace(code, "")

@JvmName("removePackageDeclarationsOf")
fun String.removePackageDeclarations(): String = removePackageDeclarations(this)

/** The code's `import` lines (joined by line breaks) and the rest of it. */
fun splitImportsFromContent(code: String): Pair<String, String> {
  val (imports, content) = code.lines().partition { IMPORT_LINE.matches(it) }
  return imports.joinToString("\n") { it.trim() } to content.joinToString("\n").trim()
}

/** The Java import of [name] (`a.b.C`, `a.b.*` or `static a.b.C.m`). */
fun createJavaImportStatement(project: Project, name: String): PsiImportStatementBase =
  (PsiFileFactory.getInstance(project).createFileFromText(JavaLanguage.INSTANCE, "import $name;") as PsiJavaFile)
    .importList!!.allImportStatements.single()

/** How many characters the text has besides blanks. */
fun lengthWithoutWhitespace(text: String): Int = text.count { !it.isWhitespace() }

fun String.isValidJavaIdentifier(): Boolean = SourceVersion.isIdentifier(this) && !SourceVersion.isKeyword(this)

/** Whether the block is test code: it holds `@Test` methods or uses a test framework. */
val CodeChunk.isTest: Boolean
  get() = text.contains("@Test") || text.contains("org.junit") || text.contains("kotlin.test")
