/*
 * Resolves a textual symbol name to Java or Kotlin PSI classes, methods or fields, searching the
 * project first and reaching into libraries only when allowed. symbolExists is the cheap entry
 * point: it reduces the name to its last segment, checks the word index for any file containing
 * it, and only then runs the full getSymbols resolution. getSymbols treats a bare name by
 * short-name cache lookups and a dotted or hashed name as a class, a class member or a
 * package-level function, in that order. Every public path returns nothing when the feature flag
 * is off, indexes are not ready, or the name is a Java or Kotlin keyword.
 */
package com.android.studio.ml.bot.psi

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.symbol.LinkSymbolProvider
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiNameHelper
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.ProjectScope
import com.intellij.psi.search.PsiSearchHelper
import com.intellij.psi.search.PsiShortNamesCache
import com.intellij.util.Processor
import com.intellij.util.concurrency.annotations.RequiresReadLock
import org.jetbrains.kotlin.asJava.classes.KtLightClassForFacade
import org.jetbrains.kotlin.lexer.KtKeywordToken
import org.jetbrains.kotlin.lexer.KtTokens

/**
 * Holds no state, so every call reads the project services afresh and results are never cached
 * between calls.
 */
class JvmLanguageSymbolProvider : LinkSymbolProvider {
    override fun symbolExists(
        project: Project,
        name: String,
        includeLibraries: Boolean,
    ): Boolean {
        if (!StudioBotFlags.getInstance().isSymbolLinkificationEnabled()) return false
        // In dumb mode the indexes behind PsiShortNamesCache and the word search are unavailable,
        // so lookups are skipped rather than attempted.
        if (DumbService.isDumb(project) || isKeyword(project, name)) {
            return false
        }

        val stripped = LinkSymbolProvider.stripMethodSuffix(name)
        val lastDot = stripped.lastIndexOf('.')
        val lastHash = stripped.lastIndexOf('#')
        // The word index is queried with only the final segment, split at whichever of '.' or '#'
        // comes later: "com.example.Foo#bar" gives "bar", "com.example.Foo.bar" gives "bar", and a
        // bare "@Composable" gives "Composable".
        val searchName =
            if (lastDot == -1 && lastHash == -1) {
                stripped.removePrefix("@")
            } else {
                val separatorIndex = maxOf(lastDot, lastHash)
                stripped.substring(separatorIndex + 1)
            }

        // A trailing separator, as in "com.example.", leaves nothing to search for.
        if (searchName.isEmpty()) return false

        val wordExists =
            runReadActionBlocking {
                try {
                    val projectScope = GlobalSearchScope.projectScope(project)
                    val librariesScope = ProjectScope.getLibrariesScope(project)
                    val scope =
                        if (includeLibraries) {
                            GlobalSearchScope.union(listOf(projectScope, librariesScope))
                        } else {
                            projectScope
                        }

                    // The processor stops at the first file containing the word, so a stopped search means a match
                    !PsiSearchHelper.getInstance(project).processAllFilesWithWord(
                        searchName,
                        scope,
                        { false },
                        true,
                    )
                } catch (e: Throwable) {
                    // Cancellation must propagate so the read action can be aborted; any other
                    // failure is treated as the word not being present.
                    if (e is ProcessCanceledException) throw e
                    false
                }
            }

        // The word search is only a pre-filter: a hit here still has to resolve to a real
        // declaration below.
        if (!wordExists) {
            return false
        }

        // A separate read action is taken, so the PSI may have changed since the word search; the
        // answer rests solely on getSymbols.
        return runReadActionBlocking {
            getSymbols(project, name, includeLibraries).isNotEmpty()
        }
    }

    override fun getSymbols(
        project: Project,
        name: String,
        includeLibraries: Boolean,
    ): List<PsiElement> {
        if (!StudioBotFlags.getInstance().isSymbolLinkificationEnabled()) return emptyList()
        if (DumbService.isDumb(project) || isKeyword(project, name)) return emptyList()

        val projectScope = GlobalSearchScope.projectScope(project)
        val librariesScope = ProjectScope.getLibrariesScope(project)
        // allScope already covers project content as well as libraries, so project matches can
        // reappear in the broader pass.
        val allScope = if (includeLibraries) GlobalSearchScope.allScope(project) else projectScope
        // When the method suffix is present, class and field lookups are skipped and only methods
        // are searched.
        val isForcedMethod = LinkSymbolProvider.hasMethodSuffix(name)
        val strippedNameWithSeparators = LinkSymbolProvider.stripMethodSuffix(name)

        // Case 1: Simple name (no dots or hashes)
        if (!strippedNameWithSeparators.contains('.') && !strippedNameWithSeparators.contains('#')) {
            val strippedName = strippedNameWithSeparators.removePrefix("@")
            val nameCache = PsiShortNamesCache.getInstance(project)

            // Pass 1: Project Scope
            val projectResults = mutableListOf<PsiElement>()
            if (!isForcedMethod) {
                projectResults.addAll(findElements(nameCache, strippedName, projectScope, false))
            }
            // Results are gathered in the order classes, then methods, then fields, and that order
            // is kept in the returned list.
            projectResults.addAll(findElements(nameCache, strippedName, projectScope, true))
            if (!isForcedMethod) {
                projectResults.addAll(
                    findElements(nameCache, strippedName, projectScope, false, true),
                )
            }

            // Only top-level declarations count: nested classes and ordinary class members are
            // dropped, while Kotlin top-level functions and properties survive through their file
            // facade.
            projectResults.filter { isTopLevel(it) }.takeIf { it.isNotEmpty() }?.let {
                return it
            }

            // Pass 2: Broader Scopes
            if (!includeLibraries) return emptyList()

            val allResults = mutableListOf<PsiElement>()
            if (!isForcedMethod) allResults.addAll(findElements(nameCache, strippedName, allScope, false))
            allResults.addAll(findElements(nameCache, strippedName, allScope, true))
            if (!isForcedMethod) {
                allResults.addAll(findElements(nameCache, strippedName, allScope, false, true))
            }

            val filteredAllResults = allResults.filter { isTopLevel(it) }

            // Ranks library hits: anything in the project, top-level functions from kotlin. or
            // androidx. packages, and any top-level library class are preferred.
            val finalResults = filteredAllResults.filter {
                val virtualFile = it.containingFile?.virtualFile
                // Accept if the element is in the project scope...
                if (virtualFile != null && projectScope.contains(virtualFile)) return@filter true

                // ... OR if it is a Kotlin/AndroidX top-level function
                if (it is PsiMethod) {
                    val packageName = (it.containingFile as? PsiClassOwner)?.packageName ?: ""
                    return@filter packageName.startsWith("kotlin.") || packageName.startsWith("androidx.")
                }

                // ... OR if it is a library class
                return@filter it is PsiClass
            }

            if (finalResults.isNotEmpty()) return finalResults

            // Falls back to the unranked top-level hits, such as library top-level functions from
            // other packages or library top-level fields.
            if (filteredAllResults.isNotEmpty()) return filteredAllResults
        } else {
            // Case 2: Qualified name
            if (!LinkSymbolProvider.isFullyQualifiedName(strippedNameWithSeparators)) return emptyList()

            // Try to load as a class
            JavaPsiFacade.getInstance(project)
                .findClass(strippedNameWithSeparators, projectScope)
                ?.let {
                    return listOf(it)
                }
            if (includeLibraries) {
                JavaPsiFacade.getInstance(project)
                    .findClass(strippedNameWithSeparators, allScope)
                    ?.let {
                        // Unlike the project lookup, a library class is accepted only if it is not
                        // nested; a nested match falls through to the member lookup.
                        if (it.containingClass == null) return listOf(it)
                    }
            }

            // Handle potential member reference
            val lastDot = strippedNameWithSeparators.lastIndexOf('.')
            val lastHash = strippedNameWithSeparators.lastIndexOf('#')
            // A '#' takes precedence over the last dot, so "a.B#c" splits into class "a.B" and
            // member "c", while "a.B.c" splits at the final dot.
            val separatorIndex = if (lastHash != -1) lastHash else lastDot

            if (separatorIndex != -1) {
                val className = strippedNameWithSeparators.substring(0, separatorIndex)
                val memberName = strippedNameWithSeparators.substring(separatorIndex + 1)

                // An empty member name, from a trailing separator, ends the search with no result.
                if (memberName.isNotEmpty()) {
                    val javaFacade = JavaPsiFacade.getInstance(project)
                    val nameCache = PsiShortNamesCache.getInstance(project)

                    // Try 1: Exact class with Project Scope (e.g. com.example.MyClass -> MyClass)
                    val cls = javaFacade.findClass(className, projectScope)
                    // Only a class found in project scope is searched for members here; library
                    // classes are not tried in this step.
                    if (cls != null) {
                        findMemberInClass(memberName, isForcedMethod, cls)?.let { return it }
                    }

                    // Try 2: Simple class with Project Scope (e.g. LiveData -> LiveData)
                    if (!className.contains('.')) {
                        // Every project class with this short name is tried in turn, and the first
                        // one that has a matching member wins.
                        val matchingClasses = findElements(nameCache, className, projectScope, false)
                        for (matchingClass in matchingClasses.filterIsInstance<PsiClass>()) {
                            findMemberInClass(memberName, isForcedMethod, matchingClass)?.let {
                                return it
                            }
                        }
                    }

                    // Try 3: Top-level function in package (only in Project/Libs Search)
                    val pkg = javaFacade.findPackage(className)
                    if (pkg != null) {
                        val result = mutableListOf<PsiElement>()
                        val processor = Processor<PsiElement> {
                            if (it is PsiMethod) {
                                val packageName = (it.containingFile as? PsiClassOwner)?.packageName
                                // Requires the file's package to equal the qualifier exactly, so
                                // functions of the same name in subpackages are excluded.
                                if (packageName == className) {
                                    result.add(it)
                                }
                            }
                            // Returning true keeps the processor running so every overload is
                            // collected.
                            true
                        }

                        // Search in Project Scope
                        nameCache.processMethodsWithName(memberName, processor, projectScope, null)
                        if (result.isNotEmpty()) return result

                        // Search in Library Scope (if allowed and it looks like a library package)
                        val isImportantPackage =
                            className.startsWith("kotlin.") || className.startsWith("androidx.")
                        // The shared result list is still empty at this point, since a non-empty
                        // project result returned above.
                        if (includeLibraries && isImportantPackage) {
                            nameCache.processMethodsWithName(memberName, processor, allScope, null)
                            if (result.isNotEmpty()) return result
                        }
                    }
                }
            }
        }

        // Reached when nothing matched, including the simple-name case when the broader pass found
        // no top-level hits.
        return emptyList()
    }

    /**
     * Collects every match of one kind with a processor that never stops early; methods takes
     * precedence over fields, and classes are searched when both flags are false.
     */
    private fun findElements(
        nameCache: PsiShortNamesCache,
        name: String,
        scope: GlobalSearchScope,
        methods: Boolean,
        fields: Boolean = false,
    ): List<PsiElement> {
        val result = mutableListOf<PsiElement>()
        val elementProcessor =
            Processor<PsiElement> {
                result.add(it)
                true
            }
        when {
            methods -> nameCache.processMethodsWithName(name, elementProcessor, scope, null)
            fields -> nameCache.processFieldsWithName(name, elementProcessor, scope, null)
            else -> nameCache.processClassesWithName(name, elementProcessor, scope, null)
        }
        return result
    }

    /**
     * Classes qualify only when not nested, methods and fields only when their containing class is
     * a Kotlin file facade, so Java static members and all other element kinds are rejected.
     */
    private fun isTopLevel(element: PsiElement): Boolean {
        if (element !is PsiMember) return false
        val containingClass = element.containingClass
        return when (element) {
            is PsiClass -> containingClass == null
            is PsiMethod, is PsiField -> containingClass is KtLightClassForFacade
            else -> false
        }
    }

    /**
     * Compares the whole name exactly against Java keywords and Kotlin hard and soft keywords, so
     * a name like "data" or "class" is never linked.
     */
    private fun isKeyword(project: Project, name: String): Boolean {
        if (PsiNameHelper.getInstance(project).isKeyword(name)) {
            return true
        }
        if (KtTokens.KEYWORDS.types.any { (it as? KtKeywordToken)?.value == name }) {
            return true
        }
        if (KtTokens.SOFT_KEYWORDS.types.any { (it as? KtKeywordToken)?.value == name }) {
            return true
        }
        return false
    }

    /**
     * Uses the interface's default behaviour; the annotation records that callers must already
     * hold a read lock, since getSymbols touches PSI without taking one.
     */
    @RequiresReadLock
    override fun getSymbol(
        project: Project,
        name: String,
        includeLibraries: Boolean,
    ): PsiElement? = super.getSymbol(project, name, includeLibraries)

    /**
     * Returns all same-named methods including inherited ones and every overload, or else a single
     * field unless a method was forced; null tells the caller to move on to the next strategy.
     */
    private fun findMemberInClass(
        memberName: String,
        isForcedMethod: Boolean,
        cls: PsiClass,
    ): List<PsiElement>? {
        cls.findMethodsByName(memberName, true)
            .toList()
            .takeIf { it.isNotEmpty() }
            ?.let {
                return it
            }
        if (isForcedMethod) return null
        cls.findFieldByName(memberName, true)?.let {
            return listOf(it)
        }
        return null
    }
}
