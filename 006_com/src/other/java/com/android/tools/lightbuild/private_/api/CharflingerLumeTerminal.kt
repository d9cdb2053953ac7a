/*
 * Adapts a Charflinger TerminalStream to LumeTerminal, reporting itself as non-interactive for
 * both input and output.
 */
package com.android.tools.lightbuild.private_.api

import com.android.cli.charflinger.TerminalStream
import com.android.tools.lightbuild.private_.api.progress.LumeProgress

/** [LumeTerminal] that delegates to charflinger's Charflinger [TerminalStream]. */
internal class CharflingerLumeTerminal(private val out: TerminalStream) : LumeTerminal {
    override val info: LumeTerminalInfo =
        object : LumeTerminalInfo {
            override val outputInteractive = false
            override val interactive = false
        }

    /**
     * LumeTable values are rendered through draw as a bordered table; anything else, null
     * included, prints its toString text.
     */
    override fun println(message: Any?) {
        when (message) {
            is LumeTable -> out.println { draw(message) }
            else -> out.println(message.toString())
        }
    }
}
