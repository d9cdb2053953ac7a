// Stand-in for the IntelliJ Platform's com.intellij.psi.search.SearchScope: what a search covers, files
// (GlobalSearchScope) or elements (LocalSearchScope).
package com.intellij.psi.search

abstract class SearchScope
