// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiElementFactory: Java PSI made from text (parsed by this
// host's Java parser definition).
package com.intellij.psi

import com.intellij.lang.java.JavaParserDefinition
import com.intellij.openapi.project.Project

class PsiElementFactory private constructor(private val project: Project) {
  /** A `public void` method named [name] with an empty body (of the return type [returnType]). */
  fun createMethod(name: String, returnType: PsiType): PsiMethod =
    JavaParserDefinition.parseFile(project, "class _Dummy_ {\n  public ${returnType.presentableText} $name() {\n  }\n}\n").classes[0].methods[0]

  /** A public class named [name] with an empty body. */
  fun createClass(name: String): PsiClass = JavaParserDefinition.parseFile(project, "public class $name {\n}\n").classes[0]

  /** A class whose body is [text] (the members or classes of [text] are its inner ones). */
  fun createClassFromText(text: String, context: PsiElement?): PsiClass =
    JavaParserDefinition.parseFile(project, "class _Dummy_ {\n$text\n}\n").classes[0]

  fun createCommentFromText(text: String, context: PsiElement?): PsiComment =
    JavaParserDefinition.parsePiece(project, text) as? PsiComment ?: throw com.intellij.util.IncorrectOperationException("Not a comment: $text")

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiElementFactory = PsiElementFactory(project)
  }
}
