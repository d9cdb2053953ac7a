// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.AbstractVcs: a version control system by its name
// ("Git"); only the names are called.
package com.intellij.openapi.vcs

open class AbstractVcs(val name: String, val displayName: String = name)
