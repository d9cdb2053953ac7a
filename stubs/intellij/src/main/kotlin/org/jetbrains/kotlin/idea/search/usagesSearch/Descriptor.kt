// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.search.usagesSearch.descriptor: a declaration's
// descriptor, as toDescriptor resolves it.
package org.jetbrains.kotlin.idea.search.usagesSearch

import org.jetbrains.kotlin.descriptors.DeclarationDescriptor
import org.jetbrains.kotlin.idea.core.toDescriptor
import org.jetbrains.kotlin.psi.KtDeclaration

val KtDeclaration.descriptor: DeclarationDescriptor?
  get() = toDescriptor()
