// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtScriptInitializer: a statement at a script's top level.
package org.jetbrains.kotlin.psi

interface KtScriptInitializer : KtDeclaration
