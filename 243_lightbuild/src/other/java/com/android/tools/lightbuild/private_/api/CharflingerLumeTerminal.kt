/*
 * Bridges a LumeTerminal onto a charflinger TerminalStream in one of three modes. The plain mode
 * only writes to the stream and gives no progress. The session mode routes output through a
 * ProgressSession and hands out session-backed progress. The line mode, reachable only through
 * printingProgressAsLines, prints progress updates as ordinary text lines. Messages become a
 * Terminable block that draws tables, styled text or toString output.
 */
package com.android.tools.lightbuild.private_.api

import com.android.cli.charflinger.Terminable
import com.android.cli.charflinger.TerminalStream
import com.android.tools.lightbuild.internal.api.LumeText
import com.android.tools.lightbuild.private_.api.progress.CharflingerLightbuildProgress
import com.android.tools.lightbuild.private_.api.progress.LineProgress
import com.android.tools.lightbuild.private_.api.progress.LumeProgress
import com.android.tools.lightbuild.private_.api.progress.ProgressSession

class CharflingerLumeTerminal private constructor(
    private val out: TerminalStream,
    private val progressSession: ProgressSession?,
    private val progressLines: Boolean,
) : LumeTerminal {

    constructor(out: TerminalStream) : this(out, null, false)
    constructor(progressSession: ProgressSession) : this(progressSession.stream, progressSession, false)

    /**
     * Both interactivity flags are true exactly when a session is present or line mode is on.
     */
    override val info: LumeTerminalInfo =
        Info(interactive = progressSession != null || progressLines, outputInteractive = progressSession != null || progressLines)

    override fun println(message: Any?) {
        val content: Terminable.() -> Unit = {
            when (message) {
                is LumeTable -> draw(message)
                is LumeText -> Text(message.toStyledString())
                else -> Text(message.toString())
            }
        }
        // The session gets the first chance to print. If its println returns false, the same block
        // goes straight to the stream.
        if (progressSession == null || !progressSession.println(content)) {
            out.println(content)
        }
    }

    override fun createProgress(): LumeProgress? =
        when {
            progressSession != null -> CharflingerLightbuildProgress(progressSession)
            // Each progress update is printed as its own text line on the stream.
            progressLines -> LineProgress { out.println { Text(it) } }
            else -> null
        }

    companion object {
        /**
         * The public constructors pass false for progressLines, so this factory is the only way to
         * enable line mode.
         */
        fun printingProgressAsLines(out: TerminalStream): CharflingerLumeTerminal =
            CharflingerLumeTerminal(out, null, true)
    }
}
