/*
 * Shows a read-only dialog that lists the trace view's keyboard and mouse shortcuts as action/key
 * pairs. The modifier word is picked once per instance: "Cmd" on macOS and "Ctrl" elsewhere. It is
 * substituted into the key strings, so on macOS "Timeline Highlight" reads "Cmd + Drag".
 * mainModifier must stay declared above shortcuts, because Kotlin initializes properties in order
 * and the list would otherwise read it before it is set. Content then turns each pair into two
 * composable cells for KeyValueTable.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.info

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import com.android.tools.sherlock.common.system.common.composables.ComposeDialog
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import java.awt.Dimension
import org.jetbrains.jewel.ui.component.Text

/**
 * Dialog listing the keyboard and mouse shortcuts of the trace view.
 */
class ViewKeyboardShortcutsDialog(project: Project) : ComposeDialog(
    project,
    "Keyboard & Mouse Shortcuts",
    null,
    cancelButtonName = "Close",
    windowDimension = Dimension(800, 600)
) {
    /** Use this modifier to differentiate between Cmd and Ctrl keys in shortcuts */
    private val mainModifier = if (SystemInfo.isMac) "Cmd" else "Ctrl"

    /** Shortcut action mapped to the keys that trigger it */
    private val shortcuts = listOf(
        "Pan Left / Right" to "A / D or Shift + Mouse Wheel",
        "Pan Up / Down" to "Q / E or Mouse Wheel",
        "Pan (fast)" to "Shift + A / D / Q / E",
        "Zoom In / Out" to "W / S / + / - or $mainModifier + Mouse Wheel or Pinch",
        "Zoom (fast)" to "Shift + W / S / + / -",
        "Single Selection" to "Click",
        "Click-based Multi-Selection" to "$mainModifier + Click",
        "Drag-based Multi-Selection" to "Shift + Drag",
        "Timeline Highlight" to "$mainModifier + Drag",
        "Toggle Measurement Highlight" to "M",
        "Zoom to Selection / Highlight" to "F",
        "Clear Selection / Highlight" to "Esc",
        "Next Flow" to "]",
        "Previous Flow" to "[",
        "Show Keyboard Shortcuts" to "?",
        "Find / Focus Search" to "$mainModifier + F or '/'",
        "Go to next search result" to "Enter",
        "Go to previous search result" to "Shift + Enter"
    )

    /**
     * Overrides the dialog's content hook and rebuilds the table from the fixed shortcut list on
     * each composition.
     */
    @Composable
    override fun Content() {
        // Each pair becomes a label cell holding the action name and a value cell holding its
        // keys, in list order.
        KeyValueTable(
            items = shortcuts.map { (key, value) ->
                @Composable { Text(key) } to @Composable {
                    // Only the key text is wrapped in a selection container, so users can select
                    // and copy a shortcut but not the action name.
                    SelectionContainer {
                        Text(value)
                    }
                }
            }
        )
    }
}
