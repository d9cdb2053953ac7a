// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtClass: a `class` or `interface` declaration.
package org.jetbrains.kotlin.psi

interface KtClass : KtClassOrObject
