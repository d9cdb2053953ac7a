package org.melrator.ide.impl

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.private_.api.LumeCache
import com.android.tools.lightbuild.private_.api.LumeTerminal
import com.android.tools.lightbuild.private_.api.LumeTerminalInfo
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.ide.api.ExportOutputListener

/**
 * A bridge between Maven progress callbacks ([ResolutionListener])
 * and the log callback ([LumeTerminal]), forwarding everything to an [ExportOutputListener].
 */
internal class OutputListenerWrapper(
    val listener: ExportOutputListener,
) : ResolutionListener, LumeTerminal {

    private var _hasErrors = false
    val errors = mutableListOf<String>()

    // --- LumeTerminal bridge ---
    override val info = object : LumeTerminalInfo {
        override val supportsColor = false
    }

    override val hasErrors: Boolean get() = _hasErrors

    override fun report(
        id: String,
        severity: Severity,
        message: String,
        cause: Throwable?,
        location: ProblemLocation?,
        detail1: Any?,
        detail2: Any?,
    ) {
        // Only ERROR and FATAL count as errors. Every other severity, warnings included, goes to
        // onNewMessage.
        if (severity == Severity.ERROR || severity == Severity.FATAL) {
            // Once set, the flag stays set for the life of this wrapper. Later non-error reports
            // never clear it.
            _hasErrors = true
            // The message is recorded before the listener is called, so it stays in errors even if
            // onNewErrorMessage throws.
            errors.add(message)
            listener.onNewErrorMessage(message)
        } else {
            listener.onNewMessage(message)
        }
    }

    override fun onDownloadCompleted(
        coordinate: MavenCoordinate,
        version: String,
        fileName: String,
    ) {
        // Construct the path where the downloaded binary was cached.
        // LumeCache.getCacheDir() is the root; Maven repos use:
        //   {cache}/{group/with/slashes}/{artifact}/{version}/{file}
        // ResolutionListener.onDownloadCompleted does not receive the file path, so
        // we reconstruct it from coordinates.
        LumeCache.getCacheDir()
            .resolve(coordinate.groupId.replace('.', '/'))
            .resolve(coordinate.artifactId)
            .resolve(version)
            .resolve(fileName)
    }

    /** Forwards printed output to the listener as a regular message. */
    override fun println(message: Any?) {
        // A null message is forwarded as an empty string rather than the text "null".
        val msg = message?.toString() ?: ""
        listener.onNewMessage(msg)
    }
}
