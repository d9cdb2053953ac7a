/*
 * Builds a LumeContext from a config and takes the distribution directory from an SDK path if one
 * is given, or from the home directory otherwise.
 */
package org.melrator.android.cli.context

import com.android.tools.lightbuild.internal.api.util.LumePaths
import java.io.File
import org.melrator.android.cli.config.LumeConfig

object LumeContextFactory {
    /**
     * Resolved once, on first use, and then shared by every context this object creates.
     */
    private val lumeHomePath: File by lazy {
        val paths = LumePaths()
        paths.lumeHomePath
    }

    /**
     * Example: version 1.2 with no SDK path gives cli/dists/1.2/lightbuild-daemon-1.2/lib under
     * the home directory.
     */
    private fun resolveDistributionPath(
        lumeVersion: String,
        lumeSdkPath: File? = null,
    ): File =
        // 如果有应用sdk路径，优先使用，否则使用cli自带分发
        lumeSdkPath?.let { File(it, lumeVersion) }
            ?: File(lumeHomePath, "cli/dists/$lumeVersion/lightbuild-daemon-$lumeVersion/lib")

    /**
     * Leaves gradleContext and androidRoot at null.
     */
    fun createContext(
        config: LumeConfig,
        lumeSdkPath: File? = null,
    ) = LumeContext(
        config = config,
        homePath = lumeHomePath,
        distributionPath = resolveDistributionPath(config.lumeVersion, lumeSdkPath)
    )
}
