/*
 * Holds one progress line: a label, a completed count and an optional total, and calls onChange
 * after each change to any of them so the owner can redraw. draw renders the row by kind as a
 * labelled bar, plain styled text, or a narrow bar followed by a byte counter. remove runs
 * whatever onRemove the owner has set.
 */
package com.android.tools.lightbuild.private_.api.progress

import com.android.cli.charflinger.StyledString
import com.android.tools.lightbuild.internal.api.LumeText
import com.android.tools.lightbuild.private_.api.toStyledString
import java.util.Locale

internal class ProgressRow(
    text: LumeText,
    total: Long?,
    val kind: Kind,
    private val onChange: (progress: ProgressRow) -> Unit,
) : ProgressSubTask {

    enum class Kind {
        BAR,
        TEXT,
        DOWNLOAD,
    }

    override var text: LumeText = text
        set(value) {
            field = value
            onChange(this)
        }

    override var completed: Long = 0
        set(value) {
            field = value
            onChange(this)
        }

    override var total: Long? = total
        set(value) {
            field = value
            onChange(this)
        }

    var onRemove: () -> Unit = {}

    /**
     * Null when the total is unknown, 0 when the total is zero or less, otherwise the clamped
     * ratio, e.g. 30 of 120 gives 25.
     */
    val percent: Int?
        get() = total?.let { if (it <= 0) 0 else ((completed.toDouble() / it).coerceIn(0.0, 1.0) * 100).toInt() }

    fun draw(): StyledString =
        when (kind) {
            Kind.BAR -> bar(text.toString().padEnd(BAR_LABEL_WIDTH), 40)
            Kind.TEXT -> text.toStyledString()
            // Padding then take makes the name exactly 40 characters.
            Kind.DOWNLOAD ->
                bar(text.toString().padEnd(DOWNLOAD_NAME_WIDTH).take(DOWNLOAD_NAME_WIDTH), DOWNLOAD_BAR_WIDTH)
                    .plus(" ")
                    .plus(bytes())
        }

    private fun bar(label: String, width: Int): StyledString {
        val pct = percent
        // Integer math, e.g. 25% of 40 gives 10 filled cells, with spaces padding the rest.
        val filled = ((pct ?: 0) * width) / 100
        // Four blanks keep columns aligned when the total is unknown.
        val pctLabel = pct?.let { "$it%".padStart(4) } ?: "    "
        return StyledString("$label  $pctLabel  " + "━".repeat(filled) + " ".repeat(width - filled))
    }

    private fun bytes(): String = total?.let { "${size(completed)}/${size(it)}" } ?: size(completed)

    override fun remove() = onRemove()

    companion object {
        const val ROW_WIDTH = 79
        private const val BAR_LABEL_WIDTH = 25
        private const val DOWNLOAD_NAME_WIDTH = 40
        private const val BAR_WIDTH = 40
        private const val DOWNLOAD_BAR_WIDTH = 10

        private val UNITS = listOf("B", "kB", "MB", "GB")

        private fun size(bytes: Long): String {
            var value = bytes.toDouble()
            var i = 0
            // 999.95 lets values that would print as 1000.0 move up a unit, e.g. 999960 bytes
            // becomes 1.0MB; GB is the cap.
            while (value >= 999.95 && i < UNITS.lastIndex) {
                value /= 1000.0
                i++
            }
            // Locale.ROOT always gives a dot separator.
            return if (i == 0) "${bytes}B" else "%.1f%s".format(Locale.ROOT, value, UNITS[i])
        }
    }
}
