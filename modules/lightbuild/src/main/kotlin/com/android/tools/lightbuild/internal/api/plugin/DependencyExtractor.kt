package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.RawDependency

/**
 * Lets a plugin declare dependencies from its own block of a module's configuration (for example
 * the processors of a `ksp:` block), by source set name.
 */
fun interface DependencyExtractor {
  fun extract(rawConfig: Map<String, Any?>): Map<String, List<RawDependency>>
}
