// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.getOrCreateBody: a class's body (this host's Kotlin PSI
// makes none for a class written without one, so such a class refuses).
package org.jetbrains.kotlin.psi

fun KtClassOrObject.getOrCreateBody(): KtClassBody = body ?: throw UnsupportedOperationException("Cannot add a body to $this")
