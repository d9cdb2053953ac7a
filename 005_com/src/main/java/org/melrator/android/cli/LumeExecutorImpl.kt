/*
 * Turns each LumeExecutor operation into an argument list for the inherited execute, with the
 * subcommand first and then targets or flags. Only test forwards the caller's debug flag, and
 * every other call to execute passes false. stop and cancel send a single flag with no output
 * listener. printVersion and version read the version from the context without running anything.
 * The constructor arguments go straight to BaseLumeExecutor.
 */
package org.melrator.android.cli

import org.melrator.android.cli.context.LumeContext
import org.melrator.android.cli.distribution.LumeDistributionDownloader

/**
 * The defaults match LumeAndroidCli's, although that class always passes all four arguments
 * explicitly.
 */
internal class LumeExecutorImpl(
    lumeContext: LumeContext,
    distributionDownloader: LumeDistributionDownloader,
    callerId: CallerId = CallerId.ANDROID_CLI,
    plainOutput: Boolean = false,
) : BaseLumeExecutor(
    lumeContext,
    distributionDownloader,
    callerId,
    plainOutput
),
    LumeExecutor {

    override fun build(
        targets: List<String>,
        executionOutputListener: ((String) -> Unit)?,
    ) {
        // The spread puts the targets after the subcommand, so [":app"] gives ["build", ":app"]
        // and an empty list sends just ["build"].
        return execute(
            args = listOf("build", *targets.toTypedArray()),
            debug = false,
            executionOutputListener = executionOutputListener
        )
    }

    override fun clean(
        targets: List<String>,
        executionOutputListener: ((String) -> Unit)?,
    ) {
        return execute(
            args = listOf("clean", *targets.toTypedArray()),
            debug = false,
            executionOutputListener = executionOutputListener
        )
    }

    override fun test(
        targets: List<String>,
        debug: Boolean,
        executionOutputListener: ((String) -> Unit)?,
    ) {
        return execute(
            args = listOf("test", *targets.toTypedArray()),
            debug = debug,
            executionOutputListener = executionOutputListener
        )
    }

    override fun query(targets: List<String>, output: String?, executionOutputListener: ((String) -> Unit)?) {
        // The output flag follows the targets, so targets [":lib"] with output "json" give
        // ["query", ":lib", "--output=json"], and a null output leaves the flag out.
        val args = buildList {
            add("query")
            addAll(targets)

            if (output != null) {
                add("--output=$output")
            }
        }

        execute(
            args = args,
            debug = false,
            executionOutputListener = executionOutputListener
        )
    }

    /**
     * Prints straight to standard output rather than through any listener.
     */
    override fun printVersion() = println("Lightbuild version ${lumeContext.config.lumeVersion}")

    override val version: String
        get() = lumeContext.config.lumeVersion

    /**
     * With a null listener, output from the stop run is not forwarded to the caller.
     */
    override fun stop() {
        execute(
            args = listOf("--stop"),
            debug = false,
            executionOutputListener = null
        )
    }

    override fun cancel() {
        execute(
            args = listOf("--cancel"),
            debug = false,
            executionOutputListener = null
        )
    }

    override fun generateLockFiles(executionOutputListener: ((String) -> Unit)?) {
        // The message goes to the inherited log with the same listener before the resolve run
        // starts.
        log(executionOutputListener, "Running offline dependency lock generator...")

        execute(
            args = listOf("resolve"),
            debug = false,
            executionOutputListener = executionOutputListener
        )
    }

    override fun help(asJson: Boolean, executionOutputListener: ((String) -> Unit)?) {
        return execute(
            args = buildList {
                add("help")

                // With asJson true the arguments are ["help", "--json"], and with false they are
                // just ["help"].
                if (asJson) {
                    add("--json")
                }
            },
            debug = false,
            executionOutputListener = executionOutputListener
        )
    }
}
