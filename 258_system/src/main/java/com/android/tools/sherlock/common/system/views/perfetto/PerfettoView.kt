package com.android.tools.sherlock.common.system.views.perfetto

import com.android.tools.sherlock.common.system.editor.PerfettoFileEditor
import com.android.tools.sherlock.common.system.editor.PerfettoFileEditorState
import com.android.tools.sherlock.common.system.models.ClientModel
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilderConfig
import com.android.tools.sherlock.common.system.services.SherlockThemeService
import com.android.tools.sherlock.common.system.views.common.ParentView
import com.android.tools.sherlock.common.system.views.constants.ThemePalette
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent
import com.android.tools.sherlock.common.system.views.server.LoadableClientView
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.getApplication
import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent
import kotlin.reflect.KClass
import org.jetbrains.annotations.VisibleForTesting

/**
 * The root view for Sherlock's Perfetto integration. It is responsible for connecting
 * directly to the client.
 *
 * Most functionality in this module is handled by the [TraceComponent].
 *
 * @property onTraceStateLoaded optional callback invoked once the trace content is
 *   loaded and the interactive UI is ready. This allows callers to access the loaded
 *   [PerfettoTraceState] without relying on internal UI structure.
 */
class PerfettoView(
    private val fileEditor: FileEditor,
    project: Project,
    file: VirtualFile,
    config: PerfettoViewConfig = PerfettoViewConfig(),
    trackBuilderConfig: TrackBuilderConfig = TrackBuilderConfig(),
    val onTraceStateLoaded: (PerfettoTraceState) -> Unit = {},
) : ParentView(GridBagLayout()) {
    /**
     * State subclasses of any content set on this PerfettoView. Note that these subclasses are
     * only tracked in unit tests.
     */
    @VisibleForTesting
    val trackedStates = mutableListOf<KClass<out JComponent>>()
    // This holds state from applyState that arrived before a TraceComponent existed. doSetContent
    // restores it and then clears it.
    private var pendingState: PerfettoFileEditorState? = null
    // A selection requested before the trace loads is kept here and replayed in doSetContent,
    // after the state restore.
    private var pendingSliceSelection: PendingSliceSelection? = null

    init {
        val clientModel = ClientModel(project)
        val loadableClientView = LoadableClientView(
            project,
            this,
            clientModel,
            this,
            file,
            config,
            trackBuilderConfig,
        )
        // The client view is set as content before load starts, so it is already displayed while
        // loading.
        setContent(loadableClientView)
        loadableClientView.load()

        SherlockThemeService.getInstance().addListener(
            object : SherlockThemeService.ThemeChangedListener {
                override fun onThemeChanged(newPalette: ThemePalette) {
                    repaint()
                }
            },
            this,
        )
    }

    override fun dispose() {
    }

    val currentContent: Component?
        get() = components.firstOrNull()

    // A loaded TraceComponent chooses its own focus target. Otherwise the content itself gets
    // focus, or this view when it has no content.
    fun getPreferredFocusedComponent(): JComponent? {
        (currentContent as? TraceComponent)?.let {
            return it.preferredFocusedComponent
        }

        return (currentContent as? JComponent) ?: this
    }

    /**
     * Selects the given slices and populates the selection panel for the specific slices.
     * If the trace is not loaded yet, the selection is applied once it is.
     *
     * @param sliceIds The IDs of the slices to select.
     * @param zoomToFit Whether to zoom the trace timeline to fit the selected slices.
     */
    fun selectSlices(sliceIds: List<Long>, zoomToFit: Boolean = true) {
        val trace = currentContent as? TraceComponent
        if (trace != null) {
            trace.selectSlices(sliceIds, zoomToFit)
        } else {
            pendingSliceSelection = PendingSliceSelection(sliceIds, zoomToFit)
        }
    }

    private data class PendingSliceSelection(
        val sliceIds: List<Long>,
        val zoomToFit: Boolean,
    )

    fun applyState(state: PerfettoFileEditorState) {
        /**
         * This is stored first so doSetContent can pick it up if no trace is shown yet. It is
         * cleared straight away when the trace applies it directly.
         */
        pendingState = state
        val trace = currentContent as? TraceComponent
        if (trace != null) {
            trace.restoreState(state)
            pendingState = null
        }
    }

    override fun doSetContent(content: JComponent) {
        val editorState = (fileEditor as? PerfettoFileEditor)?.lastState
        val trace = content as? TraceComponent

        if (trace != null) {
            // An explicit applyState call wins over the editor's last saved state. Defaults are
            // used only when neither exists.
            val stateToRestore = pendingState ?: editorState ?: PerfettoFileEditorState()
            trace.restoreState(stateToRestore)
            // The callback runs after the state is restored, so callers see the restored trace
            // state.
            onTraceStateLoaded(trace.state)
            pendingState = null
            pendingSliceSelection?.let { pending ->
                trace.selectSlices(pending.sliceIds, pending.zoomToFit)
                pendingSliceSelection = null
            }
            trace.focusTrace()
        }

        // This view holds a single child: currentContent reads the first component, so the old
        // content must be removed before adding.
        removeAll()
        add(content, GridBagConstraints())
        revalidate()
        repaint()

        // Content classes are tracked only in unit test mode, so trackedStates stays empty
        // otherwise.
        if (getApplication().isUnitTestMode) {
            trackedStates.add(content::class)
        }
    }
}
