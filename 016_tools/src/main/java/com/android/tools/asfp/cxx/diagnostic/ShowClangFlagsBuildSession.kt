/*
 * Runs external processes and streams their output into the IntelliJ Build tool window as a tree.
 * Each session has one build root, one node per file path, and a child node under that file for
 * each run. The build starts lazily on first use, and a reference count tracks the runs in
 * progress. The final build-finish event is posted once, only after close() has been requested and
 * the count reaches zero, and any failed run marks the whole build as failed. Events are posted on
 * the EDT, while processes run on the IO dispatcher with stdout and stderr read concurrently.
 */
package com.android.tools.asfp.cxx.diagnostic

import com.intellij.build.BuildViewManager
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.BuildEvents
import com.intellij.build.events.EventResult
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.SuccessResultImpl
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.io.awaitExit
import java.io.BufferedReader
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * A build session that streams results into the IntelliJ
 * build view tool window.
 *
 * The session reference-counts concurrent executions. The build session is
 * closed when close() was requested and all open executions are finished.
 *
 */
class ShowClangFlagsBuildSession private constructor(
    private val project: Project,
    private val tabTitle: String,
) : AutoCloseable {

    companion object {
        /**
         * These sequences are shared by every session in the JVM, so node ids never collide
         * between sessions. Because incrementAndGet runs before first use, the first ids are
         * "file.2" and "cfg.2".
         */
        private val fileNodeIdSequence = AtomicLong(1)
        private val configNodeIdSequence = AtomicLong(1)

        /**
         * Create a build session. close() must be called on every session
         * instance before the session will complete.
         */
        fun open(
            project: Project,
            tabTitle: String = "Build Output",
        ): ShowClangFlagsBuildSession {
            return ShowClangFlagsBuildSession(project, tabTitle)
        }
    }

    internal val view: BuildViewManager = project.getService(BuildViewManager::class.java)
    /**
     * System.nanoTime makes each session's root id distinct, and every event in the session is
     * keyed by it.
     */
    internal val buildId: Any = "asfp.session.${System.nanoTime()}"

    /**
     * started guards the one-time start event. finished makes sure finishBuild runs at most once,
     * whichever of close() or the last childFinished reaches the end condition first.
     */
    private val started = AtomicBoolean(false)
    private val closeRequested = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)
    private val refCount = AtomicInteger(0)

    private val hadFailure = AtomicBoolean(false)
    /**
     * A check-then-insert followed by two posts must not interleave between coroutines, so every
     * access goes through fileNodesMutex. The map's own thread safety would not make the ?: run
     * block atomic.
     */
    private val fileNodes = ConcurrentHashMap<String, Any>()      // filePath -> fileNodeId
    private val fileNodesMutex = Mutex()

    private fun now(): Long = System.currentTimeMillis()

    /**
     * Switches to the EDT for each event because BuildViewManager is driven from the UI thread
     * here.
     */
    private suspend fun post(event: BuildEvent) {
        withContext(Dispatchers.EDT) { view.onEvent(buildId, event) }
    }

    private suspend fun ensureStarted() {
        // Only the first caller posts the start event. Later callers skip the block entirely.
        if (started.compareAndSet(false, true)) {
            withContext(Dispatchers.EDT) {
                val tw = ToolWindowManager.getInstance(project).getToolWindow("Build")
                tw?.show()

                val descriptor = DefaultBuildDescriptor(
                    buildId,
                    tabTitle,
                    project.basePath ?: "",
                    now()
                )
                descriptor.setActivateToolWindowWhenAdded(true)
                descriptor.setAutoFocusContent(true)

                val startEvent = BuildEvents.getInstance()
                        .startBuild("Starting build…", descriptor)
                        .build()
                view.onEvent(buildId, startEvent)
                ToolWindowManager.getInstance(project).getToolWindow("Build")?.show()
            }
        }
    }

    /** Event node id for a file execution */
    internal suspend fun fileNodeId(filePath: String): Any {
        ensureStarted()
        return fileNodesMutex.withLock {
            // A path seen for the first time gets a new id, and its node is started and
            // immediately finished as a success. Configuration nodes then attach beneath it
            // through withParentId.
            fileNodes[filePath] ?: run {
                val id = "file.${fileNodeIdSequence.incrementAndGet()}"
                fileNodes[filePath] = id
                // Create event node for the file
                post(
                    BuildEvents.getInstance()
                        .start(id, filePath)
                        .withParentId(buildId)
                        .withTime(now())
                        .build()
                )
                post(
                    BuildEvents.getInstance()
                        .finish(id, filePath, SuccessResultImpl())
                        .withParentId(buildId)
                        .withTime(now())
                        .build()
                )
                id
            }
        }
    }

    /** Start. Must be paired with exactly one childFinished call. */
    internal suspend fun childStarted() {
        ensureStarted()
        // ensureStarted runs before the increment so the build root exists before any run counts
        // toward completion.
        refCount.incrementAndGet()
    }

    /**
     * Finished. Builds that were opened by workers after close will
     * be finished when the workers all finish
     */
    internal fun childFinished(success: Boolean) {
        if (!success) {
            hadFailure.set(true)
        }

        // Example: close() is called while two runs are active. The first finish drops the count
        // to 1 and does nothing. The second drops it to 0 and finishes the build.
        val now = refCount.decrementAndGet()
        if (closeRequested.get() && now == 0 && finished.compareAndSet(false, true)) {
            finishBuild()
        }
    }

    /**
     * Posts asynchronously on the EDT. hadFailure is read when the task runs, not when it is
     * scheduled.
     */
    private fun finishBuild() = ApplicationManager.getApplication().invokeLater {
        val result: EventResult = if (hadFailure.get()) FailureResultImpl() else SuccessResultImpl()
        view.onEvent(buildId,
            BuildEvents.getInstance()
                .finishBuild(buildId, "Finished", result)
                .withTime(now()).build())
    }

    /**
     * Ask for the session to be closed.
     * Session is not closed if worker is currently executing
     */
    override fun close() {
        closeRequested.set(true)
        // Requires started, so a session that never ran anything posts nothing here. If a run
        // starts after close(), closeRequested is already set, so that run's childFinished ends
        // the build when the count returns to zero.
        if (refCount.get() == 0 && started.get() && finished.compareAndSet(false, true)) {
            finishBuild()
        }
    }

    /** Streams the process output and exit result into the build console for this session. */
    suspend fun executeProcessInBuildView(
        executablePath: String,
        workingDirectory: String,
        filePath: String,
        flags: List<String>,
        configurationName: String,
    ): Int = withContext(Dispatchers.IO) {
        // Every path below calls childFinished exactly once: on exit code zero, on a nonzero exit,
        // or on a thrown exception before it is rethrown.
        childStarted()

        val fileNodeId = fileNodeId(filePath)
        // A fresh id per call means running the same configuration twice on one file produces two
        // separate nodes.
        val cfgNodeId = "cfg.${configNodeIdSequence.incrementAndGet()}"
        post(
            BuildEvents.getInstance()
                .start(cfgNodeId, configurationName)
                .withParentId(fileNodeId)
                .withTime(now())
                .build()
        )

        // Show command preview
        val fullCmd = listOf(executablePath) + flags
        // Example: ["clang", "-O2", "-c"] is shown as "clang \" then "  -O2 \" then "  -c" on
        // successive lines, in shell continuation style.
        val cmdPretty = fullCmd.joinToString(" \\\n  ")
        postInfo(cfgNodeId, "command", cmdPretty)

        // Execute the command directly, passing each flag as its own argument
        val pb = ProcessBuilder(fullCmd)
        pb.directory(File(workingDirectory))
        // Keeping stderr separate lets its lines be tagged as STDERR in the console.
        pb.redirectErrorStream(false)

        // Stream stdout/stderr concurrently
        val exitCode = try {
            val process = pb.start()

            // Both pipes are read at once, so a full stderr buffer cannot stall the process while
            // stdout is being drained. coroutineScope returns only after both readers reach end of
            // stream.
            coroutineScope {
                val out = launch {
                    BufferedReader(process.inputStream.reader(Charsets.UTF_8), DEFAULT_BUFFER_SIZE).useLines { lines ->
                        lines.forEach { line ->
                            postOutput(cfgNodeId, line, stdOut = true)
                        }
                    }
                }
                val err = launch {
                    BufferedReader(process.errorStream.reader(Charsets.UTF_8), DEFAULT_BUFFER_SIZE).useLines { lines ->
                        lines.forEach { line ->
                            postOutput(cfgNodeId, line, stdOut = false)
                        }
                    }
                }
                out.join()
                err.join()
            }

            // The exit status is awaited only after both streams have been fully posted, so every
            // output line appears before the node's finish event.
            process.awaitExit()
        } catch (t: Throwable) {
            // Catching Throwable also covers cancellation and a failed pb.start(). The node is
            // closed as failed and the reference is released before the exception propagates.
            post(
                BuildEvents.getInstance()
                    .finish(cfgNodeId, "Failed", FailureResultImpl(t))
                    .withParentId(fileNodeId)
                    .withTime(now())
                    .build()
            )
            childFinished(success = false)
            throw t
        }

        if (exitCode == 0) {
            post(
                BuildEvents.getInstance()
                    .finish(cfgNodeId, configurationName, SuccessResultImpl())
                    .withParentId(fileNodeId)
                    .withTime(now())
                    .build()
            )
            childFinished(success = true)
        } else {
            // The label carries the code, so a run named "debug" that exits with 1 shows as "debug
            // (exit 1)".
            post(
                BuildEvents.getInstance()
                    .finish(cfgNodeId, "$configurationName (exit $exitCode)", FailureResultImpl())
                    .withParentId(fileNodeId)
                    .withTime(now())
                    .build()
            )
            childFinished(success = false)
        }

        // The caller receives the raw exit code, including nonzero values, which are not thrown as
        // errors.
        exitCode
    }

    /** Short updates. */
    private suspend fun postInfo(cfgNodeId: Any, msg: String, detailed: String) {
        // msg becomes the message title and detailed its description text, as used for the command
        // preview.
        post(
            BuildEvents.getInstance()
                .message(msg, MessageEvent.Kind.INFO)
                .withParentId(cfgNodeId)
                .withDescription(detailed)
                .build()
        )
    }

    /** Output messages */
    private suspend fun postOutput(cfgNodeId: Any, line: String, stdOut: Boolean) {
        post(
            BuildEvents.getInstance()
                .output(line + "\n")
                .withParentId(cfgNodeId)
                .withOutputType(if (stdOut) ProcessOutputType.STDOUT else ProcessOutputType.STDERR)
                .build()
        )
    }
}
