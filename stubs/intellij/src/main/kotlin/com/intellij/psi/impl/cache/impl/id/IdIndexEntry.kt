// Stand-in for the IntelliJ Platform's com.intellij.psi.impl.cache.impl.id.IdIndexEntry: a word looked up in the
// identifier index.
package com.intellij.psi.impl.cache.impl.id

data class IdIndexEntry(val word: String, val caseSensitively: Boolean)
