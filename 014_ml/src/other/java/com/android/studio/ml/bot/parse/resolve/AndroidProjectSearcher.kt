/*
 * Resolves a text target to PSI elements in an Android project, trying the file open in the editor
 * first and then index searches over wider and wider scopes. findElements passes the open file to
 * findElementsInFile, which uses a Kotlin, Java or XML collector. If that finds nothing, it calls
 * findElementsInScope with module, library, dependency and whole-project scopes in turn.
 * findElementsInScope picks a lookup from the shape of the target: a file name, a "Class#member"
 * pair, a fully qualified name or a short name. Results that are not compiled elements are
 * unwrapped before being returned.
 */
package com.android.studio.ml.bot.parse.resolve

import com.android.studio.ml.bot.getCurrentEditorFile
import com.android.studio.ml.bot.getPsiFile
import com.android.studio.ml.bot.parse.isFileName
import com.android.studio.ml.bot.parse.isFullyQualified
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.impl.scopes.ModulesScope
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiCompiledElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiShortNamesCache
import com.intellij.psi.xml.XmlFile
import org.jetbrains.kotlin.asJava.finder.JavaElementFinder
import org.jetbrains.kotlin.asJava.unwrapped
import org.jetbrains.kotlin.idea.stubindex.KotlinClassShortNameIndex
import org.jetbrains.kotlin.idea.stubindex.KotlinFunctionShortNameIndex
import org.jetbrains.kotlin.idea.stubindex.KotlinPropertyShortNameIndex
import org.jetbrains.kotlin.psi.KtFile

class AndroidProjectSearcher : ProjectSearcher {

    /**
     * With one module the first scope is that module alone, and with several it is a ModulesScope
     * over all of them. Each wider step uses only the first module. An empty modules list skips
     * straight to the whole-project search.
     */
    override fun findElements(project: Project, modules: List<Module>, target: String): Array<PsiElement> {
        val editor = getCurrentEditorFile(project)
        val currFile = editor?.let { PsiManager.getInstance(project).findFile(it) }
        // Search the open file first, then widen the scope step by step.
        val results =
            (currFile?.let { findElementsInFile(it, target) }.takeIf { !it.isNullOrEmpty() })
                ?: (modules.firstOrNull()?.let { module ->
                    val scope =
                        if (modules.size == 1) GlobalSearchScope.moduleScope(modules.first()) else ModulesScope(
                            modules.toSet(),
                            project
                        )
                    // Each search runs only if the one before it returned an empty array. The
                    // final whole-project result is returned even when it is empty.
                    findElementsInScope(
                        project, target, scope
                    ).takeIf { it.isNotEmpty() } ?: findElementsInScope(
                        project, target, GlobalSearchScope.moduleWithLibrariesScope(module)
                    ).takeIf { it.isNotEmpty() } ?: findElementsInScope(
                        project,
                        target,
                        GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(module, true)
                    ).takeIf { it.isNotEmpty() }
                    ?: findElementsInScope(
                        project, target, GlobalSearchScope.allScope(project)
                    )
                } ?: findElementsInScope(
                    project, target, GlobalSearchScope.allScope(project)
                ))
        // Non-compiled elements are mapped through unwrapped, so a Java light wrapper resolves
        // back to its source declaration. mapNotNull drops any element whose unwrapped value is
        // null.
        return results.mapNotNull {
            if (it !is PsiCompiledElement) it.unwrapped else it
        }.toTypedArray()
    }

    /**
     * The member name matches both methods and fields, and the false arguments leave out inherited
     * members. A short class name can match several classes, and members from each of them are
     * collected.
     */
    private fun findMembers(
        project: Project,
        className: String,
        methodName: String,
        scope: GlobalSearchScope
    ): Array<PsiElement> {
        val members = mutableListOf<PsiElement>()
        val classes = if (className.isFullyQualified()) {
            JavaElementFinder.getInstance(project).findClasses(className, scope)
        } else {
            PsiShortNamesCache.getInstance(project).getClassesByName(className, scope)
        }
        classes.forEach { cls: PsiClass ->
            members += cls.findMethodsByName(methodName, false)
            cls.findFieldByName(methodName, false)?.let { members += it }
        }
        return members.toTypedArray()
    }

    /**
     * Declarations win over variables, and only the Kotlin collector fills the variables list.
     * Other file types return an empty array, so findElements moves on to the scope searches.
     */
    private fun findElementsInFile(file: PsiFile, name: String): Array<PsiElement> {
        val declarations = mutableListOf<PsiElement>()
        val variables = mutableListOf<PsiElement>()

        when (file) {
            is KtFile -> file.accept(KtDeclarationCollector(name, declarations, variables))
            is PsiJavaFile -> file.accept(JavaDeclarationCollector(name, declarations))
            is XmlFile -> file.accept(XmlDeclarationCollector(name, declarations))
        }

        if (declarations.isNotEmpty()) return declarations.toTypedArray()
        return variables.toTypedArray()
    }

    private fun findElementsInScope(
        project: Project,
        target: String,
        scope: GlobalSearchScope
    ): Array<PsiElement> {
        val  cache = PsiShortNamesCache.getInstance(project)
        // Valid matching files are collected, and invalid ones are skipped. The processor returns
        // true so every matching file is visited.
        if (target.isFileName()) {
            val files = mutableListOf<PsiElement>()
            FilenameIndex.processFilesByNames(setOf(target), true, scope, null) { virtualFile ->
                if (virtualFile.isValid) {
                    val psiFile = getPsiFile(virtualFile, project)
                    psiFile?.let { files.add(it) }
                }
                true
            }
            return files.toTypedArray()
        }
        // This check comes before the fully qualified check, so "com.x.Foo#bar" is split into
        // class "com.x.Foo" and member "bar".
        if ('#' in target) return findMembers(
            project, target.substringBefore('#'), target.substringAfter('#'), scope
        )
        if (target.isFullyQualified()) {
            val classes = JavaElementFinder.getInstance(project).findClasses(target, scope)
            // When no class matches, a lowercase last segment is treated as a member:
            // "com.x.Foo.bar" becomes class "com.x.Foo" and member "bar". An uppercase last
            // segment returns the empty class array.
            if (classes.isEmpty()) {
                val name = target.substringAfterLast('.')
                if (name.isNotEmpty() && name.first().isLowerCase()) {
                    return findMembers(project, target.substringBeforeLast('.'), name, scope)
                }
            }
            @Suppress("UNCHECKED_CAST")
            return classes as Array<PsiElement>
        }
        // For a short name, results from the Java caches and the Kotlin indexes are combined.
        // distinct removes entries that are equal to each other.
        val classes = cache.getClassesByName(target, scope)
        val methods = cache.getMethodsByName(target, scope)
        val fields = cache.getFieldsByName(target, scope)
        val ktClasses = KotlinFunctionShortNameIndex.getAllElements(target, project, scope) { true }
        val ktFunctions = KotlinClassShortNameIndex.getAllElements(target, project, scope) { true }
        val ktProperties = KotlinPropertyShortNameIndex.getAllElements(target, project, scope) { true }
        return (emptyList<PsiElement>() + classes + methods + fields + ktClasses + ktFunctions + ktProperties).distinct().toTypedArray()
    }

}
