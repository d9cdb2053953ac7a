// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.util.isAnonymousFunction: a `fun` without a name.
package org.jetbrains.kotlin.idea.util

import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtNamedFunction

val KtFunction.isAnonymousFunction: Boolean
  get() = this is KtNamedFunction && nameIdentifier == null
