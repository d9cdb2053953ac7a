/*
 * Bundles a config with its resolved home and distribution directories, while the Gradle context
 * and Android root stay optional.
 */
package org.melrator.android.cli.context

import java.io.File
import org.melrator.android.cli.config.LumeConfig

data class LumeContext(
    val config: LumeConfig,
    val homePath: File,
    val distributionPath: File,
    val gradleContext: GradleContext? = null,
    val androidRoot: File? = null,
)
