// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.completion.JavaClassNameCompletionContributor: offers
// the project's classes by name: those of its Java files and the Java view of its Kotlin files' classes (named as the typed prefix begins).
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Consumer
import org.jetbrains.kotlin.asJava.toLightClass
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile

object JavaClassNameCompletionContributor {
  /** Hands [consumer] an item for each class of the project whose name [matcher] matches. */
  @JvmStatic
  fun addAllClasses(parameters: CompletionParameters, filterByScope: Boolean, matcher: PrefixMatcher, consumer: Consumer<in LookupElement>) {
    val project = parameters.originalFile.project
    val psiManager = PsiManager.getInstance(project)
    val base = project.basePath?.let { Path.of(it) }?.takeIf { Files.isDirectory(it) } ?: return
    val files = Files.walk(base).use { paths ->
      paths.filter { Files.isRegularFile(it) && it.fileName.toString().substringAfterLast('.') in setOf("java", "kt") }.toList()
    }.mapNotNull { VirtualFileManager.getInstance().findFileByNioPath(it)?.let(psiManager::findFile) }
    val classes = files.flatMap { file ->
      when (file) {
        is PsiJavaFile -> file.classes.toList()
        is KtFile -> generateSequence(file.declarations.filterIsInstance<KtClassOrObject>()) { level ->
          level.flatMap { it.declarations.filterIsInstance<KtClassOrObject>() }.ifEmpty { null }
        }.flatten().mapNotNull { it.toLightClass() }.toList()
        else -> emptyList<PsiClass>()
      }
    }
    classes.distinctBy { it.qualifiedName }.filter { matcher.prefixMatches(it.name.orEmpty()) }
      .forEach { consumer.accept(JavaPsiClassReferenceElement(it)) }
  }
}
