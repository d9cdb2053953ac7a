/*
 * Builds a project context on demand and shares it, with a distribution downloader, caller id and
 * output flag, with two lazily created executors. The context either comes from a project
 * directory, parsed on the first read of config, or is handed in ready-made. Reading config,
 * executor or passthroughExecutor is what runs the supplier. With the directory constructor, a
 * rejected directory raises IllegalStateException at that first read, not at construction.
 * resolveDistributionDir takes the distribution path and version from the context and downloads
 * only when that directory is absent.
 */
package org.melrator.android.cli

import java.io.File
import org.melrator.android.cli.config.LumeConfigParser
import org.melrator.android.cli.context.LumeContext
import org.melrator.android.cli.context.LumeContextFactory
import org.melrator.android.cli.distribution.LumeDistributionDownloader
import org.melrator.android.cli.utils.isLightbuildProjectDirectory

class LumeAndroidCli {

    /**
     * Each constructor sets this, and only the lazy config below calls it.
     */
    private val contextSupplier: () -> LumeContext
    /**
     * Kotlin's lazy does not cache a thrown exception, so a failed parse runs the supplier again
     * on the next read.
     */
    val config: LumeContext by lazy { contextSupplier.invoke() }
    val distributionDownloader: LumeDistributionDownloader
    val callerId: CallerId
    val plainOutput: Boolean

    /**
     * The first read of executor forces config, so a project parsing error surfaces here.
     */
    val executor: LumeExecutor by lazy {
        LumeExecutorImpl(
            config,
            distributionDownloader,
            callerId,
            plainOutput
        )
    }

    val passthroughExecutor: LumePassthroughExecutor by lazy {
        LumePassthroughExecutorImpl(
            config,
            distributionDownloader,
            callerId,
            plainOutput
        )
    }

    /**
     * Only the directory constructor can set this; the context constructor always leaves it null.
     */
    val lumeSdkPath: File?

    constructor(
        projectDir: File,
        lumeSdkPath: File? = null,
        distributionDownloader: LumeDistributionDownloader,
        callerId: CallerId = CallerId.ANDROID_CLI,
        plainOutput: Boolean = false
    ) {
        // The check and the parse sit inside the lambda, so a missing config file is found only
        // when config is first read.
        this.contextSupplier = {
            if (!isLightbuildProjectDirectory(projectDir)) {
                error("The project.lightbuild.yaml file was not found in '${projectDir.absolutePath}'.")
            }

            LumeContextFactory.createContext(LumeConfigParser.parseProjectConfig(projectDir), lumeSdkPath)
        }
        this.distributionDownloader = distributionDownloader
        this.callerId = callerId
        this.plainOutput = plainOutput
        this.lumeSdkPath = lumeSdkPath
    }

    constructor(
        config: LumeContext,
        distributionDownloader: LumeDistributionDownloader,
        callerId: CallerId = CallerId.ANDROID_CLI,
        plainOutput: Boolean = false
    ) {
        // The context is used as given, with no validation or parsing.
        this.contextSupplier = { config }
        this.distributionDownloader = distributionDownloader
        this.callerId = callerId
        this.plainOutput = plainOutput
        this.lumeSdkPath = null
    }

    fun resolveDistributionDir(): File {
        val distributionDir = config.distributionPath
        val distributionVersion = config.config.lumeVersion

        // download the distribution if it is missing
        return if (!distributionDir.exists()) {
            val result = distributionDownloader.download(distributionVersion)

            // Both checks are needed, because the download can report success yet leave nothing at
            // the context's distribution path.
            if (!result || !distributionDir.exists()) {
                throw RuntimeException("Failed to download Lightbuild distribution $distributionVersion.")
            }
            return distributionDir
        } else {
            distributionDir
        }
    }
}
