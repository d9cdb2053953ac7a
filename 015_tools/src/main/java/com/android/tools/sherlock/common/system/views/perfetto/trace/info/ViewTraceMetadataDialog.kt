/*
 * Shows trace metadata as a two-column key/value table, with an optional first row about outlier
 * events clamped to the recording range. Content builds each row as a pair of composable lambdas
 * and passes them to KeyValueTable. The outliers row reads a local showingRaw state, and clicking
 * its link flips that state and pushes the new value to outliersInfo. The trace config entry is
 * shown in a read-only IntelliJ editor embedded through SwingPanel, and that editor is released
 * when its text changes or its row leaves the composition.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.info

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp
import com.android.tools.sherlock.common.system.common.composables.ComposeDialog
import com.android.tools.sherlock.common.system.perfetto.models.TraceMetadata
import com.android.tools.sherlock.common.system.perfetto.models.state.TimelineOutliersInfo
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import java.awt.Dimension

internal class ViewTraceMetadataDialog(
    project: Project,
    private val traceMetadata: TraceMetadata,
    private val outliersInfo: TimelineOutliersInfo,
) :
    ComposeDialog(
        project,
        title = "Trace Info",
        null,
        initialSize = Dimension(1100, 800),
        closeActionLabel = "Close",
    ) {
    @Composable
    override fun Content() {
        // Seeded only on first composition and afterwards changed only by the toggle below, so
        // changes made to outliersInfo elsewhere while the dialog is open are not picked up here.
        var showingRaw by remember { mutableStateOf(outliersInfo.isShowingRawTimeline) }

        // listOfNotNull drops the null branch, so the outliers row leads the table only when
        // hasOutliers is true; metadata rows follow in the order of traceMetadata.metadata.
        val rows =
            listOfNotNull(
                if (outliersInfo.hasOutliers) {
                    @Composable { OutliersKey(showingRaw) } to
                        @Composable {
                            OutliersValue(showingRaw) {
                                // The local state is flipped first and the flipped value is then
                                // passed on, so the dialog and outliersInfo agree after each
                                // click; for example, false becomes true and
                                // setShowRawTimeline(true) is called.
                                showingRaw = !showingRaw
                                outliersInfo.setShowRawTimeline(showingRaw)
                            }
                        }
                } else {
                    null
                }
            ) +
                traceMetadata.metadata.map { metadata ->
                    @Composable { Text(metadata.name) } to @Composable { TableValue(metadata, project) }
                }

        KeyValueTable(rows)
    }

    @Composable
    private fun OutliersKey(showingRaw: Boolean) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hovering the warning icon shows the longer explanation, which matches the title
            // beside it for the current mode.
            Tooltip(
                tooltip = {
                    Text(
                        if (showingRaw) RAW_TIMELINE_CONTENT else OUTLIERS_CLAMPED_CONTENT
                    )
                }
            ) {
                Icon(key = AllIconsKeys.General.Warning, contentDescription = null)
            }
            Text(if (showingRaw) RAW_TIMELINE_TITLE else OUTLIERS_CLAMPED_TITLE)
        }
    }

    @Composable
    private fun OutliersValue(showingRaw: Boolean, onToggle: () -> Unit) {
        // The label names the action the next click performs, so it is the opposite of the current
        // mode; canFocus = false keeps the link out of keyboard focus.
        Link(
            text =
                if (showingRaw) RESTORE_RECORDING_RANGE_ACTION_LABEL
                else SHOW_RAW_TIMELINE_ACTION_LABEL,
            onClick = onToggle,
            modifier = Modifier.focusProperties { canFocus = false },
        )
    }

    @Composable
    private fun TableValue(metadata: TraceMetadata.Entry, project: Project) {
        // Only an entry named exactly trace_config_pbtxt gets the editor view; every other value,
        // including an empty one, is plain text.
        if (metadata.name == "trace_config_pbtxt") {
            ConfigViewer(project, metadata.value)
        } else {
            // Non-config values are shown as selectable text.
            SelectionContainer { Text(metadata.value) }
        }
    }

    @Composable
    private fun ConfigViewer(project: Project, text: String) {
        // Keyed on text, so a new editor is created only when the config string changes, not on
        // each recomposition.
        val editor = remember(text) { createReadOnlyEditor(project, text) }

        // Keyed on the editor, so the previous instance is released when remember creates a new
        // one, and the current one is released when this leaves composition.
        DisposableEffect(editor) { onDispose { EditorFactory.getInstance().releaseEditor(editor) } }

        // factory returns the existing editor's component instead of building a new one, so the
        // editor's lifetime stays with the remember and DisposableEffect above.
        SwingPanel(
            modifier = Modifier.fillMaxWidth().height(CONFIG_VIEWER_HEIGHT).padding(end = 20.dp),
            factory = { editor.component },
        )
    }

    private fun createReadOnlyEditor(project: Project, content: String): Editor {
        // The platform picks the file type from the .txtpb extension.
        val file = LightVirtualFile("trace_config.txtpb", content)
        file.isWritable = false

        // The non-null assertion throws if FileDocumentManager returns no document for the light
        // file.
        val document = FileDocumentManager.getInstance().getDocument(file)!!

        return EditorFactory.getInstance().createEditor(document, project, EditorKind.PREVIEW).apply {
            settings.apply {
                isLineNumbersShown = true
                isFoldingOutlineShown = true
                isAutoCodeFoldingEnabled = true
                // The caret row highlight is turned off because this editor is only used for
                // viewing.
                isCaretRowShown = false
            }
        }
    }

    /**
     * The titles and tooltips come in pairs chosen by showingRaw, so the key column always
     * describes the timeline mode currently in effect.
     */
    private companion object {
        private const val OUTLIERS_CLAMPED_TITLE = "Timeline Clamped"
        private const val OUTLIERS_CLAMPED_CONTENT =
            "Outlier events detected outside the recording time range."
        private const val SHOW_RAW_TIMELINE_ACTION_LABEL = "Show unclamped timeline"
        private const val RESTORE_RECORDING_RANGE_ACTION_LABEL = "Restore recording time range"
        private const val RAW_TIMELINE_TITLE = "Timeline Unclamped"
        private const val RAW_TIMELINE_CONTENT = "Viewing unclamped timeline."
    }
}
