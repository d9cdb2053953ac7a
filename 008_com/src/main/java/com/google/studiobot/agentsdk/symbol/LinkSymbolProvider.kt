package com.google.studiobot.agentsdk.symbol

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Interface for providing symbols that can be linked in the Studio IDE.
 */
interface LinkSymbolProvider {
  /**
   * Returns a symbol that matches the given name, or null if no such symbol is found.
   *
   *
   * @param project the project to search in.
   * @param name the name of the symbol.
   * @param includeLibraries whether to include library symbols (default: true).
   * @return a matching symbol, or null.
   */
  @RequiresReadLock
  fun getSymbol(project: Project, name: String, includeLibraries: Boolean = true): PsiElement? {
    // Takes the first entry of this provider's own list, or null when the list is empty.
    return getSymbols(project, name, includeLibraries).firstOrNull()
  }

  /**
   * Returns all symbols that match the given name.
   *
   *
   * @param project the project to search in.
   * @param name the name of the symbol.
   * @param includeLibraries whether to include library symbols (default: true).
   * @return a list of matching symbols.
   */
  @RequiresReadLock
  fun getSymbols(project: Project, name: String, includeLibraries: Boolean = true): List<PsiElement>

  fun symbolExists(project: Project, name: String, includeLibraries: Boolean = true): Boolean {
    // The default builds the full list only to test whether it is empty.
    return getSymbols(project, name, includeLibraries).isNotEmpty()
  }

  companion object {
    /**
     * The companion functions query every provider registered under this id.
     */
    val EP_NAME: ExtensionPointName<LinkSymbolProvider> =
      ExtensionPointName("com.google.studiobot.agentsdk.linkSymbolProvider")

    /**
     * Only isMethodOrFieldName consults this set, and the match is exact and case-sensitive.
     */
    private val KEYWORDS =
      setOf(
        "abstract",
        "as",
        "break",
        "case",
        "catch",
        "class",
        "const",
        "continue",
        "do",
        "else",
        "enum",
        "extends",
        "false",
        "final",
        "finally",
        "for",
        "fun",
        "if",
        "implements",
        "import",
        "in",
        "instanceof",
        "interface",
        "is",
        "native",
        "new",
        "null",
        "object",
        "package",
        "private",
        "protected",
        "public",
        "return",
        "static",
        "super",
        "switch",
        "this",
        "throw",
        "throws",
        "transient",
        "true",
        "try",
        "typealias",
        "val",
        "var",
        "when",
        "while",
      )

    /**
     * Returns a symbol that matches the given name, or null if no such symbol is found.
     *
     *
     * @param project the project to search in.
     * @param name the name of the symbol.
     * @param includeLibraries whether to include library symbols (default: true).
     * @return a matching symbol, or null.
     */
    @RequiresReadLock
    fun getSymbol(project: Project, name: String, includeLibraries: Boolean = true): PsiElement? {
      // Results keep the extension list order, so the first provider's match wins.
      return getSymbols(project, name, includeLibraries).firstOrNull()
    }

    /**
     * Returns all symbols that match the given name.
     *
     *
     * @param project the project to search in.
     * @param name the name of the symbol.
     * @param includeLibraries whether to include library symbols (default: true).
     * @return a list of matching symbols.
     */
    @RequiresReadLock
    fun getSymbols(
      project: Project,
      name: String,
      includeLibraries: Boolean = true,
    ): List<PsiElement> {
      val result = mutableListOf<PsiElement>()
      // Failures from one provider are dropped so the others' results still come back.
      // ProcessCanceledException is rethrown so the platform's cancellation reaches the caller.
      for (provider in EP_NAME.extensionList) {
        try {
          result.addAll(provider.getSymbols(project, name, includeLibraries))
        } catch (t: Throwable) {
          if (t is ProcessCanceledException) {
            throw t
          }
        }
      }
      return result
    }

    /**
     * Returns true if the name is likely to be a symbol, based on its syntax.
     *
     *
     * @param name the name to check.
     * @param allowMembersByName whether to allow unqualified method or field names as symbols.
     */
    fun isLikelySymbol(name: String, allowMembersByName: Boolean = true): Boolean {
      val strippedName = stripMethodSuffix(name)

      // Qualified names are checked first, so "a.B" counts even when allowMembersByName is false.
      if (isFullyQualifiedName(strippedName)) {
        return true
      }

      // An all-caps name like "MAX_SIZE" also passes isClassName, so it is rejected here when
      // unqualified members are not allowed.
      if (isClassName(strippedName)) {
        // If unqualified field or method names are not allowed, then require that
        // the class name is not an all-uppercase constant.
        if (!allowMembersByName && isConstantName(strippedName)) {
          return false
        }
        return true
      }

      return allowMembersByName && isMethodOrFieldName(strippedName)
    }

    /** Returns true if the name ends with a method call suffix such as "()". */
    fun hasMethodSuffix(name: String): Boolean {
      // True exactly when stripMethodSuffix removed something.
      return name != stripMethodSuffix(name)
    }

    /** Returns the name with a method call suffix such as "()" removed, if present. */
    fun stripMethodSuffix(name: String): String {
      // Only one suffix is removed. "foo()" gives "foo", "foo(...)" gives "foo", "foo…" gives
      // "foo", and "f()()" gives "f()".
      return when {
        name.endsWith("()") ->
          // no arg method with explicit parentheses
          name.substring(0, name.length - 2)
        name.endsWith("(...)") ->
          // method call with hidden args
          name.substring(0, name.length - 5)
        name.endsWith("…") ->
          // method call with hidden ellipsis representing args
          name.substring(0, name.length - 1)
        else -> name
      }
    }

    /**
     * Returns true if a symbol is likely to exist in the given project with the provided name.
     * Method call suffixes like "()" are ignored.
     *
     * It is possible that multiple project symbols will be found but the exact symbol referenced by
     * the name depends on the context.
     *
     *
     * @param name the name of the symbol to check for.
     */
    fun symbolExists(project: Project, name: String, includeLibraries: Boolean = true): Boolean {
      // While indexes are being built, this always answers false except in unit test mode.
      val dumb = DumbService.isDumb(project)
      if (dumb && !ApplicationManager.getApplication().isUnitTestMode) {
        // Don't try to resolve symbols during dumb mode.
        return false
      }

      // Strip method call suffix "()" if any.
      val strippedName = stripMethodSuffix(name)
      // A name that was only a suffix, such as "()", strips to empty and is never a symbol.
      if (strippedName.isEmpty()) {
        return false
      }

      // Providers get the stripped name, and the loop stops at the first one that reports a match.
      for (provider in EP_NAME.extensionList) {
        try {
          if (provider.symbolExists(project, strippedName, includeLibraries)) {
            return true
          }
        } catch (t: Throwable) {
          if (t is ProcessCanceledException) {
            throw t
          }
        }
      }
      return false
    }

    /**
     * Returns true if the name is a lower case field or method name. Does not check if the name is
     * valid strictly as a field or method references, only checks based on casing and
     * non-whitespace.
     */
    fun isMethodOrFieldName(name: String): Boolean {
      // Empty names and keywords are never member names.
      if (name.isEmpty() || name in KEYWORDS) {
        return false
      }

      // Must start with a valid java name.
      val firstChar = name[0]
      // A lowercase first letter is required, so names starting with '_' or '$' are not member
      // names.
      if (!Character.isJavaIdentifierStart(firstChar) || !Character.isLowerCase(firstChar)) {
        return false
      }

      // Followed by valid java identifier characters.
      return name.substring(1).all { Character.isJavaIdentifierPart(it) }
    }

    /**
     * Returns true if the name is an upper-case constant field name. Does not check if the name is
     * valid strictly as a constant reference, only checks based on casing and non-whitespace.
     */
    fun isConstantName(name: String): Boolean {
      if (name.isEmpty()) {
        return false
      }

      // All letters must be uppercase or digits or '_'.
      return name.all { Character.isUpperCase(it) || Character.isDigit(it) || it == '_' }
    }

    /**
     * Returns true if the name is a java class name. We intentionally exclude lower case names
     * because those are likely method calls, and we error on the side of caution.
     */
    fun isClassName(name: String): Boolean {
      if (name.isEmpty()) {
        return false
      }

      // annotation class names are allowed with the '@' prefix.
      val startIndex = if (name[0] == '@' && name.length > 1) 1 else 0

      // First char is uppercase
      val firstChar = name[startIndex]
      if (!Character.isJavaIdentifierStart(firstChar) || !Character.isUpperCase(firstChar)) {
        return false
      }

      // Remaining letters must be valid java identifier characters.
      return name.substring(startIndex + 1).all { Character.isJavaIdentifierPart(it) }
    }

    /**
     * Returns true if the name looks like a fully qualified java name. Does not check that the
     * name exists, only checks based on identifier characters and presence of one or more periods
     * and/or '#'.
     */
    fun isFullyQualifiedName(name: String): Boolean {
      // Package names must not start or end with '.'
      if (
        name.startsWith(".") ||
          name.endsWith(".") ||
          name.startsWith("#") ||
          name.endsWith("#")
      ) {
        return false
      }

      // Multiple package names must be separated by '.'
      var lastChar = '.'
      var nameCount = 0
      // A name must start with an identifier-start character and each '.' or '#' must be followed
      // by one, so "a..b", "a.#b" and "1a.b" fail. For "a.b#c", nameCount ends at 2.
      for (char in name) {
        if (lastChar == '.' || lastChar == '#') {
          if (!Character.isJavaIdentifierStart(char)) {
            return false
          }
        } else if (char == '.' || char == '#') {
          ++nameCount
        } else if (!Character.isJavaIdentifierPart(char)) {
          return false
        }
        lastChar = char
      }
      // A name with no separator, like "Foo", or an empty name, gives zero and is not fully
      // qualified.
      return nameCount > 0
    }
  }
}
