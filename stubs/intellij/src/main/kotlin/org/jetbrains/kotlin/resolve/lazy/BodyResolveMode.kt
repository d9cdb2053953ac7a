// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.resolve.lazy.BodyResolveMode: how much of the bodies an
// analysis resolves.
package org.jetbrains.kotlin.resolve.lazy

enum class BodyResolveMode { FULL, PARTIAL }
