/*
 * Builds the Swing view of one trace. A timeline panel sits on top, pinned and main track panels
 * share a vertical splitter, and a shared horizontal scrollbar runs along the bottom; there can
 * also be a collapsible info panel below and a tab strip with Trace and SQL tabs. The component
 * listens to PerfettoTraceState and reacts to selection, layout, visible-area, navigation and
 * UI-initialized events by recomputing flow lines, adjusting the pinned splitter and laying out or
 * redrawing the three TracePanels. Mouse input and zoom go through TraceInteractionManager and its
 * viewport controller. Slice selection runs asynchronously through SliceSelectionHelper, after
 * which TraceNavigator moves the view using the same two VerticalScrollModel instances that drive
 * the pinned and main panels. Editor state passed to restoreState before the state has a positive
 * width is held back and applied in onUiStateInitialized.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.analytics.TrackInteractionAnalytics
import com.android.tools.sherlock.common.system.editor.PerfettoFileEditorState
import com.android.tools.sherlock.common.system.perfetto.PerfettoDataKeys
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.state.PinnedPanelsState
import com.android.tools.sherlock.common.system.perfetto.models.state.TimelineOutliersInfo
import com.android.tools.sherlock.common.system.perfetto.models.state.TraceSearchState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.FlowEndpoint
import com.android.tools.sherlock.common.system.perfetto.query.TraceSqlRunner
import com.android.tools.sherlock.common.system.services.SherlockThemeService
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.constants.ThemePalette
import com.android.tools.sherlock.common.system.views.perfetto.PerfettoViewConfig
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceNavigator.TimeAxisMove
import com.android.tools.sherlock.common.system.views.perfetto.trace.info.QueryShellPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.info.ViewKeyboardShortcutsAction
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlowHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelSearchUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.ScrollablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TracePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TraceInteractionManager
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TrackSelectionHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.VerticalScrollModel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common.TracksRootPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main.MainTracksRootPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main.PinnedTracksRootPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main.TimelineRootPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.SliceSelectionHelper
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.SliceTarget
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.topbar.TraceSearchPanel
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.ActionButtonUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.Divider
import com.intellij.openapi.ui.Splitter
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.ClientProperty
import com.intellij.ui.GotItTooltip
import com.intellij.ui.JBColor
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.Magnificator
import com.intellij.ui.components.ZoomableViewport
import com.intellij.ui.tabs.JBTabs
import com.intellij.ui.tabs.JBTabsFactory
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.tabs.UiDecorator
import com.intellij.util.application
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.KeyboardFocusManager
import java.awt.LayoutManager
import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.HashMap
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting

/**
 * Root component of the trace view. It implements the state and theme listener interfaces, acts as
 * the Disposable parent of the collapsible info panel, the editor tabs and its theme listener
 * registration, reports trackpad magnification through ZoomableViewport, and answers DataProvider
 * lookups for trace metadata, outlier info and the query engine.
 */
@StabilityInferred(parameters = 0)
class TraceComponent(
    val state: PerfettoTraceState,
    @VisibleForTesting val config: PerfettoViewConfig,
) : JBPanel<TraceComponent>(BorderLayout()),
    PerfettoTraceState.Listener,
    SherlockThemeService.ThemeChangedListener,
    Disposable,
    ZoomableViewport,
    DataProvider {
    /**
     * Keeps a scroll position for the pinned tracks that is separate from the main tracks. Its
     * callbacks report direct view changes and scrolling to the shared state instead of redrawing
     * anything here.
     */
    private val pinnedVerticalScrollModel =
        VerticalScrollModel(
            onDirectViewChange = { state.notifyDirectViewChange() },
            onScroll = { state.notifyLayoutChanged() },
        )
    /**
     * Scroll model of the main track list. It is also the model that restoreState,
     * setMainPanelScroll, ensurePanelVisible and navigateToPanel move when the target is not
     * pinned.
     */
    private val mainVerticalScrollModel =
        VerticalScrollModel(
            onDirectViewChange = { state.notifyDirectViewChange() },
            onScroll = { state.notifyLayoutChanged() },
        )
    /**
     * Exposes only the main track offset. The pinned offset lives in its own model and is not
     * included.
     */
    val verticalScrollOffset get() = mainVerticalScrollModel.vertScrollOffset
    @get:VisibleForTesting
    internal val pinnedVerticalScrollOffset get() = pinnedVerticalScrollModel.vertScrollOffset

    /**
     * Flag and highlight handlers are passed to the timeline, pinned and main root panels alike.
     * The listeners added in setupInternalListeners redraw all panels whenever either handler
     * changes.
     */
    internal val flagHandler = FlagHandler(state, 280.0, config.allowBookmarks)
    internal val highlightHandler = HighlightHandler(state, 280.0)

    /**
     * Recomputed from the current selection over both the pinned and main groups in
     * onSelectionChanged and onLayoutChanged.
     */
    private val flowHandler = FlowHandler(state)
    /**
     * Receives both scroll models so it can scroll whichever list holds a navigation target.
     */
    internal val traceNavigator = TraceNavigator(state, mainVerticalScrollModel, pinnedVerticalScrollModel)
    /**
     * Any selection change reported by this handler repaints every panel without recomputing
     * layout or refreshing at the mouse position.
     */
    private val selectionHandler = TrackSelectionHandler { redrawPanels(allPanels, refreshAtMouse = false) }
    /**
     * Central input handler for all three panels, which registerPanelsWithInteractionManager adds
     * in init. Its redraw callback runs a full layout pass on every panel when refreshAtMouse is
     * true, and only a repaint otherwise.
     */
    private val interactionManager =
        TraceInteractionManager(
            state = state,
            flowHandler = flowHandler,
            selectionHandler = selectionHandler,
            highlightHandler = highlightHandler,
            focusSearch = { searchBar.requestSearchFocus() },
            redraw = { refreshAtMouse ->
                if (refreshAtMouse) updateLayoutAndRedrawPanels(true) else redrawPanels(allPanels, refreshAtMouse = false)
            },
        )
    /**
     * Used by magnify to zoom the time axis around the gesture point.
     */
    private val controller = interactionManager.viewportController
    /**
     * Null when the config hides pinned tracks. Every use below is null-safe, so pinning,
     * restoring pins and pin analytics are skipped in that mode.
     */
    val pinnedPanelsState = if (config.showPinnedTracks) state.pinnedPanelsState else null
    /**
     * Makes sure state.onUiRendered is called at most once, on the first resize that gives the
     * main panel a non-zero size.
     */
    private var isUiInitialized = false

    /**
     * Root of the pinned tracks list. It shares the handlers with the main root but scrolls
     * through its own model.
     */
    internal val pinnedRootPanel: PinnedTracksRootPanel =
        PinnedTracksRootPanel(
            traceState = state,
            verticalScrollModel = pinnedVerticalScrollModel,
            pinnedPanelsState = pinnedPanelsState,
            flagHandler = flagHandler,
            highlightHandler = highlightHandler,
            flowHandler = flowHandler,
            selectionHandler = selectionHandler,
            isTraceFocused = ::isTraceFocused,
        )

    /**
     * Root of the full track hierarchy. Slice selection, filtering, track lookups and navigation
     * search its group by default.
     */
    @VisibleForTesting
    var mainTracksRootPanel: MainTracksRootPanel =
        MainTracksRootPanel(
            traceState = state,
            verticalScrollModel = mainVerticalScrollModel,
            pinnedTracksState = pinnedPanelsState,
            flagHandler = flagHandler,
            highlightHandler = highlightHandler,
            flowHandler = flowHandler,
            selectionHandler = selectionHandler,
            isTraceFocused = ::isTraceFocused,
        )
    /**
     * The filter works on the main track hierarchy, and each filter change triggers a layout pass
     * and redraw of all panels.
     */
    @VisibleForTesting
    internal val trackFilterController =
        TrackFilterController(mainTracksRootPanel) {
            updateLayoutAndRedrawPanels(true)
        }
    /**
     * The timeline row also hosts the track filter button when config.showFilterButton is set.
     */
    @VisibleForTesting
    internal val timelineRootPanel: TimelineRootPanel =
        TimelineRootPanel(
            state = state,
            flagHandler = flagHandler,
            highlightHandler = highlightHandler,
            selectionHandler = selectionHandler,
            trackFilterController = trackFilterController,
            showFilterButton = config.showFilterButton,
        )

    /**
     * Connects state.searchState to the search bar. It is registered in setupInternalListeners and
     * removed in dispose.
     */
    private val searchStateListener =
        object : TraceSearchState.Listener {
            override fun onSearchStatusUpdated(
                currentIndex: Int,
                totalResults: Int,
            ) {
                searchBar.updateSearchStatus(currentIndex, totalResults)
            }

            // Uses the first selected search result as the moment to show the one-time
            // fit-to-screen hint.
            override fun onFirstResultSelected(target: SliceTarget) {
                showShortcutsHint()
            }

            // Moves to each search result by panning only, so the user's zoom level is kept while
            // stepping through results.
            override fun onNavigateToTarget(target: SliceTarget) {
                selectSlicesAndNavigate(listOf(target), zoomToFit = false)
            }

            // Sends -1 and 0 to the search bar as its reset status.
            override fun onSearchCleared() {
                searchBar.updateSearchStatus(-1, 0)
            }
        }

    val sliceSearchController = SliceSearchController(state)
    /**
     * Text changes and next/previous steps go to sliceSearchController. Dismissing the bar returns
     * focus to the main track panel, and SQL text is run through executeOmniboxSqlQuery.
     */
    val searchBar =
        TraceSearchPanel(
            listener =
                object : TraceSearchPanel.Listener {
                    override fun onQueryChanged(
                        query: String,
                        isRegex: Boolean,
                    ) = sliceSearchController.applyQuery(query, isRegex)

                    override fun onNavigate(isNext: Boolean) = sliceSearchController.navigate(isNext)

                    // mainPanel is declared later; this callback reads it only when the bar is
                    // dismissed at runtime.
                    override fun onDismiss() = mainPanel.focusTrace()

                    override fun onExecuteSqlQuery(sqlQuery: String) {
                        executeOmniboxSqlQuery(sqlQuery)
                    }
                },
            project = state.qe.project,
        )
    /**
     * Runs omnibox SQL against the trace's query engine and is disposed together with this
     * component.
     */
    private val sqlRunner = TraceSqlRunner(state.qe, state)

    /**
     * The timeline has no vertical scrolling of its own, so it gets the NONE scroll state.
     */
    private val timelinePanel =
        TracePanel(
            rootPanel = timelineRootPanel,
            verticalScrollModel = ScrollablePanel.VerticalScrollState.NONE,
            state = state,
        )
    @VisibleForTesting
    internal val pinnedPanel =
        TracePanel(
            rootPanel = pinnedRootPanel,
            verticalScrollModel = pinnedVerticalScrollModel,
            state = state,
        )
    private val mainPanel =
        TracePanel(
            rootPanel = mainTracksRootPanel,
            verticalScrollModel = mainVerticalScrollModel,
            state = state,
        )

    /**
     * Both lists are built on first use. Their order (pinned, main, timeline) is the order in
     * which redraw and layout visit the panels.
     */
    private val trackPanels by lazy { listOf(pinnedPanel, mainPanel) }
    private val allPanels by lazy { trackPanels + listOf(timelinePanel) }

    /**
     * Puts the pinned panel in the center with its own vertical scrollbar on the right.
     */
    private val pinnedContainer =
        transparentPanel(BorderLayout()).apply {
            add(pinnedPanel, BorderLayout.CENTER)
            add(pinnedPanel.verticalScrollbar, BorderLayout.EAST)
        }

    /**
     * Puts the main panel in the center with its own vertical scrollbar on the right.
     * updatePinnedTracksVisibility moves this container between the splitter and traceContent.
     */
    private val mainContainer =
        transparentPanel(BorderLayout()).apply {
            add(mainPanel, BorderLayout.CENTER)
            add(mainPanel.verticalScrollbar, BorderLayout.EAST)
        }

    /**
     * Vertical splitter with pinned tracks above and main tracks below. Its proportion is either
     * sized automatically from the pinned content or left as the user dragged it.
     */
    private val trackSplitter =
        object : JBSplitter(true) {
            // Double-clicking the divider returns to automatic sizing of the pinned tracks.
            override fun createDivider(): Divider =
                super.createDivider().also { divider ->
                    divider.addMouseListener(
                        object : MouseAdapter() {
                            override fun mouseClicked(e: MouseEvent) {
                                // Only a double click resets; single clicks and drags are left to
                                // the splitter.
                                if (e.clickCount == 2) resetSplitterProportion()
                            }
                        },
                    )
                }
        }.apply {
            // Non-opaque so the component background shows through the gap around the divider.
            isOpaque = false
        }

    /**
     * Holds the timeline in NORTH and, in CENTER, either the splitter or the bare main container,
     * swapped as the pinned count moves between zero and non-zero.
     */
    private val traceContent = transparentPanel(BorderLayout())
    /**
     * Empty filler placed to the right of the shared horizontal scrollbar in the bottom row.
     */
    private val corner = transparentPanel()
    /**
     * Assigned only inside buildTraceSplitPane, which runs only when config.showSelectionPanel is
     * true.
     */
    private lateinit var collapsiblePanel: CollapsibleTabbedPanel

    /**
     * Null when config.showTopBar is false. It is assigned exactly once in init in either branch.
     */
    private val tabs: JBTabs?

    private val sqlPanel by lazy {
        // Built only when buildMainTabs adds the SQL tab. Choosing a slice there switches to the
        // Trace tab, selects it without zooming and moves focus to the trace after the current
        // event. AI features are turned off for ART method traces.
        QueryShellPanel(
            project = state.qe.project,
            qe = state.qe,
            supportsAiFeatures = !state.traceMetadata.isArtMethodTrace,
            onNavigateToSlice = { sliceId ->
                selectTraceTab()
                application.invokeLater { focusTrace() }
                selectSlices(listOf(sliceId), zoomToFit = false)
            },
            traceState = state,
        )
    }
    /**
     * Trace toolbar shown beside the Trace tab; its callback triggers a layout pass and redraw of
     * every panel.
     */
    private val traceControlsPanel = TraceControlsToolbar(state, flagHandler, searchBar) { updateLayoutAndRedrawPanels(true) }

    /**
     * Returns the magnificator stored as a client property, which setupPlatformGestureHandling
     * sets only on macOS; elsewhere this returns null.
     */
    override fun getMagnificator(): Magnificator? = ClientProperty.get(this, Magnificator.CLIENT_PROPERTY_KEY)

    /**
     * Tracks one gesture: the anchor point from magnificationStarted and the previous cumulative
     * magnification value. Both are cleared when the gesture finishes.
     */
    private var currentMagnificationPoint: Point? = null
    private var lastMagnificationValue: Double? = null

    /**
     * Holds a [PerfettoFileEditorState] to restore once the trace UI is ready.
     */
    private var pendingRestoredState: PerfettoFileEditorState? = null

    /**
     * Belongs to the info-panel splitter, not the pinned splitter. It starts at 0.7, so the first
     * expand shows 70% trace and 30% info, and it is updated each time the panel collapses from an
     * open position.
     */
    private var lastSplitterProportion = SPLITTER_PROPORTION_EXPANDED_FIRST_TIME

    /**
     * Indicates whether the user has manually resized the splitter.
     * Once set to true, we respect the user's choice and don't auto-adjust.
     */
    private var userResizedSplitter = false

    /**
     * Set during programmatic proportion updates so they are not treated as user resizes.
     */
    private var isUpdatingProportion = false

    /**
     * Creates a toolbar wrapper panel with left-aligned and right-aligned components.
     * @param leftComponent Component to place on the left side, or null if none
     * @param rightComponent Component to place on the right side, or null if none
     * @return A JPanel with the components positioned using BorderLayout
     */
    private fun createToolBarWrapper(
        leftComponent: Component? = null,
        rightComponent: Component? = null,
    ): JPanel =
        transparentPanel(BorderLayout()).apply {
            // The left component fills the CENTER cell in both directions, so the controls toolbar
            // takes whatever width the right component leaves.
            leftComponent?.let { component ->
                add(transparentPanel(GridBagLayout()).also { wrapper ->
                        wrapper.add(component, GridBagConstraints().apply {
                                fill = GridBagConstraints.BOTH
                                weightx = 1.0
                                weighty = 1.0
                            })
                    }, BorderLayout.CENTER)
            }
            // The right component keeps its preferred size; with fill NONE and weighty 1.0,
            // GridBagLayout centers it vertically in the EAST cell.
            rightComponent?.let { component ->
                add(transparentPanel(GridBagLayout()).also { wrapper ->
                        wrapper.add(component, GridBagConstraints().apply {
                                fill = GridBagConstraints.NONE
                                weighty = 1.0
                            })
                    }, BorderLayout.EAST)
            }
        }

    /**
     * Titles serve both as tab labels and as the key selectTraceTab uses to find the Trace tab, so
     * renaming one changes both.
     */
    enum class Tab(
        val title: String,
    ) {
        TRACE("Trace"),
        SQL("SQL"),
    }

    companion object {
        private val LOG = Logger.getInstance(TraceComponent::class.java.name)

        /** Divider position when info panel is collapsed (100% main content, 0% info tab). */
        private const val SPLITTER_PROPORTION_COLLAPSED = 1.0f

        /** Initial divider position when info panel is first expanded (70% main, 30% info tab). */
        private const val SPLITTER_PROPORTION_EXPANDED_FIRST_TIME = 0.7f

        /** Width of the divider between pinned and main tracks in pixels. */
        private const val SPLITTER_DIVIDER_WIDTH = 5

        /** Maximum proportion of available height for pinned tracks panel (50%). */
        private const val MAX_PINNED_PROPORTION = 0.5

        /**
         * Shared helper for every container here that must let the component background show
         * through.
         */
        private fun transparentPanel(layout: LayoutManager? = null) =
            JPanel(layout).apply {
                isOpaque = false
            }

        /**
         * GotItTooltip keys its record of an already-shown hint by this id.
         */
        private const val SEARCH_SHORTCUT_HINT_ID = "com.android.tools.sherlock.search_shortcut_hint"
        private const val SEARCH_SHORTCUT_HINT_TEXT =
            "Press <b>F</b> to fit the selected slice to the screen."
    }

    /**
     * Anchors the hint below the keyboard-shortcuts toolbar button. When no such button is found
     * inside this component, for example when no toolbar containing it is shown, no hint appears.
     */
    private fun showShortcutsHint() {
        val actionButton =
            ActionButtonUtil.findActionButton(this) { actionButton: ActionButton ->
                actionButton.action is ViewKeyboardShortcutsAction
            } ?: return

        GotItTooltip(SEARCH_SHORTCUT_HINT_ID, SEARCH_SHORTCUT_HINT_TEXT, this)
            .withPosition(Balloon.Position.below)
            .show(actionButton, GotItTooltip.BOTTOM_MIDDLE)
    }

    /**
     * Does nothing without tabs. Otherwise it scans tab indexes 0 until tabCount and selects the
     * first tab whose text equals the Trace title, requesting focus.
     */
    private fun selectTraceTab() {
        val tabs = this@TraceComponent.tabs ?: return

        val traceTab =
            generateSequence(0) { it + 1 }
                .take(tabs.tabCount)
                .mapNotNull { tabs.getTabAt(it) }
                .firstOrNull { it.text == Tab.TRACE.title }

        traceTab?.let { tabs.select(it, true) }
    }

    /**
     * Creates editor-style tabs disposed with this component, with a plain default decoration.
     * Each tab gets its own TraceInfoToolbar instance because a Swing component can have only one
     * parent; the Trace tab adds the controls on the left, the SQL tab has only the info toolbar
     * on the right.
     */
    private fun buildMainTabs(mainTraceComponent: JComponent): JBTabs =
        JBTabsFactory.createEditorTabs(state.qe.project, this).apply {
            presentation.setUiDecorator(
                object : UiDecorator {
                    override fun getDecoration(): UiDecorator.UiDecoration = UiDecorator.UiDecoration()
                },
            )

            // Trace tab with info button
            val traceSideComponent =
                createToolBarWrapper(
                    leftComponent = traceControlsPanel,
                    rightComponent = TraceInfoToolbar(
                        state.vsyncHighlightsState,
                        state.qe.project,
                        state.qe.file,
                        !state.traceMetadata.isArtMethodTrace,
                    ),
                )
            addTab(
                TabInfo(mainTraceComponent).apply {
                    text = Tab.TRACE.title
                    icon = AllIcons.Actions.Profile
                    sideComponent = traceSideComponent
                },
            )

            // SQL tab
            val sqlSideComponent =
                createToolBarWrapper(
                    rightComponent =
                        TraceInfoToolbar(
                            state.vsyncHighlightsState,
                            state.qe.project,
                            state.qe.file,
                            !state.traceMetadata.isArtMethodTrace,
                        ),
                )
            addTab(
                TabInfo(sqlPanel).apply {
                    text = Tab.SQL.title
                    icon = AllIcons.Nodes.Console
                    sideComponent = sqlSideComponent
                },
            )
        }

    /**
     * Stacks the trace view over the collapsible info panel. It starts at proportion 1.0 with the
     * divider disabled, meaning fully collapsed, and onCollapsedStateChanged switches between the
     * saved proportion and 1.0.
     */
    private fun buildTraceSplitPane(traceView: JComponent) =
        JBSplitter(true, SPLITTER_PROPORTION_COLLAPSED).apply {
            isOpaque = false
            collapsiblePanel = CollapsibleTabbedPanel(
                state = state,
                onRowSelected = { sliceId ->
                    application.invokeLater { focusTrace() }
                    selectSlices(listOf(sliceId), zoomToFit = false)
                },
                isInfoPanelVisible = { config.showSelectionPanel },
                true,
                onCollapsedStateChanged = { isExpanded ->
                    application.invokeLater {
                        // Runs inside invokeLater, so proportion here is the splitter's current
                        // value at that time, not when the callback was created.
                        proportion =
                            when {
                                isExpanded -> lastSplitterProportion
                                else -> {
                                    // Saves the proportion only if the panel was actually open.
                                    // Example: the user drags to 0.6 and collapses, so 0.6 is
                                    // saved and 1.0 applied, and the next expand returns to 0.6;
                                    // collapsing an already collapsed panel leaves the saved value
                                    // alone.
                                    if (proportion < SPLITTER_PROPORTION_COLLAPSED) {
                                        lastSplitterProportion = proportion
                                    }
                                    SPLITTER_PROPORTION_COLLAPSED
                                }
                            }
                        // Dragging is allowed only while expanded, so a collapsed panel cannot be
                        // pulled open by the divider.
                        setDividerEnabled(this@apply, isExpanded)
                        revalidate()
                        repaint()
                        // Keeps keyboard focus on the main trace panel if a trace panel held it
                        // while the layout changed.
                        focusTraceIfNeeded()
                    }
                },
            )
            // Ties disposal of the info panel to this component.
            Disposer.register(this@TraceComponent, collapsiblePanel)

            firstComponent = traceView
            secondComponent = collapsiblePanel
            // Matches the initial collapsed proportion of 1.0.
            setDividerEnabled(this, false)
        }

    /**
     * Order matters: panels join the interaction manager, listeners for state, theme and internal
     * handlers are attached, and only then is the layout built. The theme listener is registered
     * with this as its disposable, so it is removed when this component is disposed.
     */
    init {
        registerPanelsWithInteractionManager()
        state.addListener(this)
        SherlockThemeService
            .getInstance()
            .addListener(this, disposable = this)

        setupInternalListeners()

        // Layout setup
        val traceView =
            transparentPanel(BorderLayout()).apply {
                // One-pixel line under the whole trace view, in the split-pane divider color.
                val bottomBorder =
                    BorderFactory.createMatteBorder(
                        0,
                        0,
                        1,
                        0,
                        Theme.Color.SPLIT_PANE_DIVIDER,
                    )
                border = bottomBorder

                // Bottom row: the horizontal scrollbar shared by all panels, with the corner
                // filler to its right.
                val bottomPanel =
                    transparentPanel(BorderLayout()).apply {
                        add(interactionManager.sharedScrollbar, BorderLayout.CENTER)
                        add(corner, BorderLayout.EAST)
                    }
                trackSplitter.apply {
                    firstComponent = pinnedContainer
                    secondComponent = mainContainer
                    dividerWidth = SPLITTER_DIVIDER_WIDTH
                    // Any proportion change made while isUpdatingProportion is false, including a
                    // divider drag, counts as a user resize and turns off automatic pinned sizing.
                    addPropertyChangeListener(Splitter.PROP_PROPORTION) {
                        if (!isUpdatingProportion) {
                            userResizedSplitter = true
                        }
                    }
                }

                traceContent.apply {
                    add(timelinePanel, BorderLayout.NORTH)

                    // Without pinned tracks the splitter is never added, and
                    // updatePinnedTracksVisibility returns early, so the main container stays
                    // directly in traceContent.
                    if (config.showPinnedTracks) {
                        add(trackSplitter, BorderLayout.CENTER)
                    } else {
                        add(mainContainer, BorderLayout.CENTER)
                    }

                    border =
                        BorderFactory.createMatteBorder(
                            0,
                            0,
                            1,
                            0,
                            Theme.Color.SPLIT_PANE_DIVIDER,
                        )
                }

                add(traceContent, BorderLayout.CENTER)
                add(bottomPanel, BorderLayout.SOUTH)
            }

        // JBColor.lazy looks up Theme.Color.BACKGROUND each time the color is used, so the
        // background follows the current theme without being reassigned.
        isOpaque = true
        val dynamicBgColor = JBColor.lazy { Theme.Color.BACKGROUND }
        background = dynamicBgColor

        // The info panel split is added only when the selection panel is configured; otherwise the
        // trace view is used directly.
        val mainTraceComponent =
            if (config.showSelectionPanel) {
                buildTraceSplitPane(traceView)
            } else {
                traceView
            }

        mainTraceComponent.apply {
            isOpaque = true
            background = dynamicBgColor
        }

        // Main content (with or without tabs based on config)
        if (config.showTopBar) {
            // Tabs wrap the trace view and the SQL panel; without a top bar the trace view is
            // added with no tabs and the SQL panel is never built.
            tabs = buildMainTabs(mainTraceComponent)
            add(tabs.component, BorderLayout.CENTER)
        } else {
            tabs = null
            add(mainTraceComponent, BorderLayout.CENTER)
        }

        // Runs last so the magnificator property is set on a fully built component.
        setupPlatformGestureHandling()
    }

    /**
     * The magnificator returns the point unchanged. On macOS it is what getMagnificator reports,
     * and it is never set on other systems.
     */
    private fun setupPlatformGestureHandling() {
        if (SystemInfo.isMac) {
            this.putClientProperty(
                Magnificator.CLIENT_PROPERTY_KEY,
                Magnificator { scale, at -> at },
            )
        }
    }

    /**
     * Main track panel, the same target that focusTrace uses.
     */
    val preferredFocusedComponent: JComponent
        get() = mainPanel

    fun focusTrace() {
        mainPanel.focusTrace()
    }

    private fun executeOmniboxSqlQuery(query: String) {
        // Turns the running indicator on before the query starts. Each callback below turns it off
        // on the EDT and skips that step once this component is disposed.
        searchBar.setQueryRunning(true)

        // Success, error and settle all clear the same indicator, so it is cleared whichever of
        // them the runner invokes.
        val future =
            sqlRunner.runQuery(
                sql = query,
                onSuccess = { _, _ ->
                    // Schedule UI update on EDT. Result data is discarded;
                    // only the running indicator is cleared.
                    application.invokeLater {
                        if (Disposer.isDisposed(this@TraceComponent)) return@invokeLater
                        searchBar.setQueryRunning(false)
                    }
                },
                onError = { error, _ ->
                    // Log the error, but don't show UI feedback in omnibox.
                    LOG.warn("Omnibox SQL query failed: $query", error)

                    application.invokeLater {
                        if (Disposer.isDisposed(this@TraceComponent)) return@invokeLater
                        searchBar.setQueryRunning(false)
                    }
                },
                onSettle = {
                    application.invokeLater {
                        if (Disposer.isDisposed(this@TraceComponent)) return@invokeLater
                        searchBar.setQueryRunning(false)
                    }
                },
            )

        // If future is null, the query was not started
        if (future == null) {
            // When runQuery returns null no callback can follow, so the indicator is cleared right
            // away.
            searchBar.setQueryRunning(false)
        }
    }

    /**
     * Flow lines are recomputed across both pinned and main groups. The flow handler may redraw
     * again through the callback it is given, while the direct redraw below repaints at once, then
     * focus is kept in the trace and the selection is logged.
     */
    override fun onSelectionChanged(selection: Selection.Selections?) {
        // Recompute flowing track IDs and trigger full redraw to update flow lines
        flowHandler.updateFlows(
            selection = selection,
            groups = listOf(pinnedRootPanel.group, mainTracksRootPanel.group),
            redrawPanels = { redrawPanels(allPanels, refreshAtMouse = true) },
        )
        // Refreshes at the mouse position so hover state reflects the new selection.
        redrawPanels(allPanels, refreshAtMouse = true)

        focusTraceIfNeeded()
        TrackInteractionAnalytics.logTrackItemSelected(selection)
    }

    /**
     * Flow navigation from a source track to an endpoint. The slice is selected on the UI first
     * without centering, then the navigator animates from the source track to the target in the
     * main group.
     */
    override fun onNavigationRequested(
        sourceTrackId: Long,
        targetSlice: FlowEndpoint,
    ) {
        val rootGroup = mainTracksRootPanel.group
        // Establish UI selection for the target without centering (we will animate manually).
        SliceSelectionHelper.selectSlicesOnUi(state, rootGroup, listOf(targetSlice))

        // The source track id lets the navigator base its movement on the track the flow started
        // from.
        traceNavigator.navigateToSlices(
            slices = listOf(targetSlice),
            searchablePanel = rootGroup,
            sourceTrackId = sourceTrackId,
        )
    }

    /**
     * Applies any deferred editor state first, then the preset filter (without taking focus), then
     * lays out and redraws every panel once so both changes are included.
     */
    override fun onUiStateInitialized() {
        pendingRestoredState?.let {
            restoreState(it)
            pendingRestoredState = null
        }

        config.presetFilter?.takeIf { it.isNotEmpty() }?.let {
            trackFilterController.applyQuery(it, requestFocus = false)
        }

        updateLayoutAndRedrawPanels(true)
    }

    /**
     * Updates the pinned splitter first so the pinned panel has its final height. After that come
     * the flow recomputation and the layout pass, then scrolling to the newly expanded panel, and
     * finally the scrollbars, which then reflect the new content height.
     */
    override fun onLayoutChanged(expandedPanel: Panel?) {
        updatePinnedTracksVisibility()

        flowHandler.updateFlows(
            selection = state.selections,
            groups = listOf(pinnedRootPanel.group, mainTracksRootPanel.group),
            redrawPanels = { redrawPanels(allPanels, refreshAtMouse = true) },
        )
        updateLayoutAndRedrawPanels(true)
        focusTraceIfNeeded()

        expandedPanel?.let { ensurePanelVisible(it) }
        updateScrollbars()
    }

    /**
     * Returns true if any trace panel currently holds keyboard focus.
     */
    private fun isTraceFocused(): Boolean {
        // focusOwner is null when no component of this application has focus, which counts as not
        // focused.
        val currentFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: return false
        return allPanels.any { SwingUtilities.isDescendingFrom(currentFocus, it) }
    }

    /**
     * Moves focus to the main trace panel if a trace panel currently has focus.
     */
    private fun focusTraceIfNeeded() {
        // Throws when called off the event dispatch thread, since it reads and moves Swing focus.
        application.assertIsDispatchThread()

        // Only moves focus between trace panels, for example from the timeline to the main panel.
        // Focus held by the search bar or the SQL panel is left alone.
        if (isTraceFocused()) focusTrace()
    }

    /**
     * A direct user change of the view, such as scrolling, stops any running navigation animation.
     */
    override fun onDirectViewChange() {
        traceNavigator.interrupt()
    }

    /**
     * A change of visible time or area only needs a repaint, plus scrollbar updates for the new
     * position.
     */
    override fun onVisibleAreaChanged() {
        redrawPanels(allPanels, refreshAtMouse = false)
        updateScrollbars()
    }

    /**
     * Panels repaint with the new palette; layout is unaffected.
     */
    override fun onThemeChanged(newPalette: ThemePalette) {
        redrawPanels(allPanels, refreshAtMouse = false)
    }

    /**
     * Stops animations and detaches from the state and search state. The info panel, the tabs and
     * the theme listener were tied to this component at registration and are disposed through that
     * link.
     */
    override fun dispose() {
        traceNavigator.stop()
        state.removeListener(this)
        highlightHandler.dispose()
        sqlRunner.dispose()
        state.searchState.removeListener(searchStateListener)
    }

    /**
     * Resetting the last value makes the first magnify call of a gesture only record a baseline.
     */
    override fun magnificationStarted(at: Point?) {
        currentMagnificationPoint = at
        lastMagnificationValue = null
    }

    override fun magnificationFinished(magnification: Double) {
        currentMagnificationPoint = null
        lastMagnificationValue = null
    }

    /**
     * Zooms by the change in cumulative magnification between calls. A rise of 0.1 gives factor
     * exp(-0.1) ≈ 0.905 and a fall of 0.1 gives ≈ 1.105; because exp(-a)·exp(-b) = exp(-(a+b)), a
     * gesture's total factor depends only on its net change.
     */
    override fun magnify(magnification: Double) {
        val at = currentMagnificationPoint ?: return
        val targetPanel = mainPanel

        // Gestures that started outside traceContent, such as over the tabs or the info panel, are
        // ignored.
        val pointInGrid = SwingUtilities.convertPoint(this, at, traceContent)
        if (!traceContent.contains(pointInGrid)) {
            return
        }

        val previousMagnification = lastMagnificationValue
        lastMagnificationValue = magnification

        // The first event of a gesture has nothing to compare with, so it only sets the baseline.
        if (previousMagnification == null) {
            return
        }

        val diffMagnification = magnification - previousMagnification
        val factor = exp(-diffMagnification)
        // The anchor x is taken in the main panel's canvas coordinates, so the zoom centers on the
        // point under the gesture.
        val x = targetPanel.swingToCanvas(this, at).x

        val didZoom = controller.zoomByFactor(x, factor)
        // No repaint when the controller reports that the zoom did not change.
        if (!didZoom) return

        redrawPanels(allPanels, refreshAtMouse = false)
    }

    /**
     * Restores panel state from Editor state.
     * Defers restoration if UI is not ready.
     */
    fun restoreState(editorState: PerfettoFileEditorState) {
        // A non-positive width means the trace has not been laid out yet. The latest state is kept
        // (a later call overwrites an earlier one) and applied in onUiStateInitialized.
        if (this.state.width <= 0.0) {
            pendingRestoredState = editorState
            return
        }

        val currentUuid = this.state.traceMetadata.traceUuid
        // An empty stored uuid never counts as the same trace, so a state without an id gets
        // default pins and keeps the current visible time and scroll.
        val isSameTrace = editorState.traceUuid.isNotEmpty() && currentUuid == editorState.traceUuid

        if (isSameTrace) {
            // -1 in either bound marks a state with no stored visible range, so the current range
            // is kept.
            if (editorState.visibleStartNs != -1L && editorState.visibleEndNs != -1L) {
                val restoredSpan = TimeSpan(editorState.visibleStartNs, editorState.visibleEndNs)
                // If the stored range overlaps the trace with a positive duration, its duration is
                // kept and it is fitted into the trace bounds. If the intersection is ZERO or has
                // no duration, for example a stored range lying wholly past the end of the trace,
                // the whole trace is shown.
                val intersection = restoredSpan.boundedBy(this.state.traceTime)

                if (intersection != TimeSpan.ZERO && intersection.durationNs > 0) {
                    this.state.setVisibleTime(restoredSpan.boundedByPreservingDuration(this.state.traceTime))
                } else {
                    this.state.setVisibleTime(this.state.traceTime)
                }
            }

            flagHandler.setFlags(editorState.bookmarks)
            // Bookmarks are restored in any same-trace state; pinned panels and vsync highlights
            // only when the stored state is marked initialized.
            if (editorState.isInitialized) {
                pinnedPanelsState?.restorePinnedPanels(editorState.pinnedPanelIds)
                this.state.vsyncHighlightsState.setShowVsyncHighlights(editorState.showVsyncHighlights)
            }
        } else {
            // For a different trace the stored pins do not apply, so defaults are chosen from the
            // current tracks.
            pinnedPanelsState?.pinDefaultPanels(this.state.tracks)
        }

        // Layout runs before scrolling so the scroll model's range reflects the restored pins and
        // expansions.
        updateLayoutAndRedrawPanels(false)

        // Scrolling is restored only for the same trace, and the main panel is repainted only when
        // scrollToY reports that the offset moved.
        if (isSameTrace && mainVerticalScrollModel.scrollToY(editorState.scrollOffset)) {
            redrawPanels(listOf(mainPanel), refreshAtMouse = false)
        }
    }

    @TestOnly
    fun setMainPanelScroll(y: Double) {
        // Raises the maximum first so the requested y lies within the model's range even before a
        // layout has set it.
        if (mainVerticalScrollModel.maxVertScrollOffset < y) {
            mainVerticalScrollModel.maxVertScrollOffset = y
        }
        mainVerticalScrollModel.scrollToY(y)
    }

    /**
     * Repaints without layout; area defaults to the full panel.
     */
    private fun redrawPanels(
        panels: List<TracePanel>,
        area: Area = Area.FULL,
        refreshAtMouse: Boolean,
    ) = panels.forEach { it.redraw(area, refreshAtMouse) }

    /**
     * Recomputes layout and then repaints, for every panel in allPanels order.
     */
    private fun updateLayoutAndRedrawPanels(refreshAtMouse: Boolean): Unit =
        allPanels.forEach { it.updateLayoutAndRedraw(refreshAtMouse) }

    /**
     * Pinned and main bars follow their own scroll models; the horizontal bar is shared and owned
     * by the interaction manager.
     */
    private fun updateScrollbars() {
        pinnedPanel.updateVerticalBar()
        mainPanel.updateVerticalBar()

        // Update shared horizontal scrollbar
        interactionManager.updateScrollbars()
    }

    /**
     * Returns the pinned tracks area to automatic sizing.
     */
    private fun resetSplitterProportion() {
        // Clearing the flag comes before requesting a layout change so that the next
        // updatePinnedTracksVisibility call sizes the pinned area from its content again.
        userResizedSplitter = false
        state.notifyLayoutChanged()
    }

    /**
     * Keeps the splitter in the layout only while at least one track is pinned, and sizes the
     * pinned area automatically until the user drags the divider.
     */
    private fun updatePinnedTracksVisibility() {
        if (!config.showPinnedTracks) return
        val count = pinnedRootPanel.group.count
        if (count == 0) {
            if (trackSplitter.parent == traceContent) {
                trackSplitter.apply {
                    // mainContainer sits inside the splitter and a Swing component can have only
                    // one parent, so it is detached here before being added straight to
                    // traceContent below.
                    secondComponent = null
                }
                traceContent.remove(trackSplitter)
                traceContent.add(mainContainer, BorderLayout.CENTER)

                traceContent.revalidate()
                traceContent.repaint()

                // Reset manual resize to allow auto-adjustment when tracks are pinned again
                userResizedSplitter = false

                // Clear the overlays of the hidden pinned panel
                pinnedPanel.setActiveOverlays(emptyList())
            }
        } else {
            // Re-add splitter if tracks are pinned
            if (trackSplitter.parent != traceContent) {
                // Mirrors the removal branch: mainContainer leaves traceContent before the
                // splitter takes it back as its second component.
                traceContent.remove(mainContainer)

                trackSplitter.apply {
                    firstComponent = pinnedContainer
                    secondComponent = mainContainer
                }
                traceContent.add(trackSplitter, BorderLayout.CENTER)

                trackSplitter.revalidate()
                traceContent.revalidate()
                traceContent.repaint()
            }

            // Restore resize behavior when tracks exist
            if (trackSplitter.dividerWidth <= 1 || !trackSplitter.divider.isVisible) {
                // Restores the divider size, resizing and visibility whenever the divider is thin
                // or hidden.
                trackSplitter.apply {
                    dividerWidth = SPLITTER_DIVIDER_WIDTH
                    setResizeEnabled(true)
                    if (!divider.isVisible) {
                        divider.isVisible = true
                    }
                }
            }

            // Auto-adjust pinned tracks height to fit content if user hasn't manually resized
            if (!userResizedSplitter) {
                // Uses traceContent's height while the splitter has not been sized yet. Example:
                // total 605 and divider 5 give 600 available; a preferred pinned height of 200
                // stays under the 300 cap, giving proportion 200/600 ≈ 0.333, while a preferred
                // 500 is capped at 300, giving 0.5.
                val totalHeight = if (trackSplitter.height > 0) trackSplitter.height else traceContent.height
                val dividerHeight = trackSplitter.dividerWidth
                val availableHeight = totalHeight - dividerHeight

                if (availableHeight > 0) {
                    val preferredPinnedHeight = pinnedPanel.preferredSize.height.toDouble()
                    val maxPinnedHeight = availableHeight * MAX_PINNED_PROPORTION
                    val targetHeight = min(preferredPinnedHeight, maxPinnedHeight)
                    val targetProportion = (targetHeight / availableHeight).toFloat()

                    // Update splitter proportion if it differs significantly from target
                    if (abs(trackSplitter.proportion - targetProportion) > 0.01f) {
                        // Marks the change as programmatic so the proportion listener does not
                        // record it as a user resize, and clears the mark once layout is done.
                        // Changes of 0.01 or less are skipped.
                        isUpdatingProportion = true
                        trackSplitter.proportion = targetProportion
                        // Force layout so the new proportion applies immediately
                        trackSplitter.doLayout()
                        // Forces layout down to the pinned panel so its new height is in place
                        // before the layout pass that onLayoutChanged runs next.
                        pinnedContainer.doLayout()
                        pinnedPanel.doLayout()
                        isUpdatingProportion = false
                    }
                }
            }
        }
    }

    /**
     * Both calls are needed: one stops dragging, the other disables the divider component.
     */
    private fun setDividerEnabled(
        splitter: JBSplitter,
        enabled: Boolean,
    ) {
        splitter.setResizeEnabled(enabled)
        splitter.divider.isEnabled = enabled
    }

    /**
     * Registers the timeline, pinned and main panels, in that order, for input handling.
     */
    private fun registerPanelsWithInteractionManager() {
        interactionManager.addPanel(timelinePanel)
        interactionManager.addPanel(pinnedPanel)
        interactionManager.addPanel(mainPanel)
    }

    /**
     * Flag and highlight changes repaint all panels, and pin toggles are logged. A reload of
     * pinned panels resets manual sizing so the restored set gets an automatic height.
     */
    private fun setupInternalListeners() {
        flagHandler.addListener(
            object : FlagHandler.Listener {
                override fun onFlagStateChanged() {
                    redrawPanels(allPanels, refreshAtMouse = false)
                }
            },
        )
        highlightHandler.addListener(
            object : HighlightHandler.Listener {
                override fun onHighlightChanged() {
                    redrawPanels(allPanels, refreshAtMouse = false)
                }
            },
        )
        pinnedPanelsState?.addListener(
            object : PinnedPanelsState.Listener {
                override fun onPanelPinned(id: String) {
                    TrackInteractionAnalytics.logTrackPinToggled(state.tracks, id, pinned = true)
                }

                override fun onPanelUnpinned(id: String) {
                    TrackInteractionAnalytics.logTrackPinToggled(state.tracks, id, pinned = false)
                }

                override fun onPinnedPanelsReloaded() {
                    // Reset manual resize to ensure we recalculate height for the restored tracks
                    userResizedSplitter = false
                    updatePinnedTracksVisibility()
                    traceContent.revalidate()
                    traceContent.repaint()
                }
            },
        )

        state.searchState.addListener(searchStateListener)

        // Once the main panel has real dimensions, notify the trace state that the UI was rendered.
        mainPanel.addComponentListener(
            object : ComponentAdapter() {
                // Reports the first resize with both dimensions positive and ignores all later
                // ones.
                override fun componentResized(e: ComponentEvent) {
                    if (!isUiInitialized && mainPanel.width > 0 && mainPanel.height > 0) {
                        isUiInitialized = true
                        state.onUiRendered()
                    }
                }
            },
        )
    }

    /**
     * Searches the pinned group first to decide which list and scroll model own the panel. It then
     * scrolls down only as far as needed to bring the panel into view.
     */
    private fun ensurePanelVisible(targetPanel: Panel) {
        val isPinned = PanelSearchUtils.findPanelY(pinnedRootPanel.group, targetPanel) != null
        val rootPanel: TracksRootPanel = if (isPinned) pinnedRootPanel else mainTracksRootPanel
        val scrollModel = if (isPinned) pinnedVerticalScrollModel else mainVerticalScrollModel

        val viewportHeight = rootPanel.height.toDouble()
        // Guard against 0-height viewport when called before full layout
        if (viewportHeight <= 0) return

        // Force consistency between data (preferredHeight) and UI (verticalScrollState)
        // This ensures the scrollbar persists if we know content is large.
        val groupHeight = rootPanel.group.preferredHeight
        // The content may have grown before the scrollbar caught up, so the maximum is raised from
        // the group's preferred height and never lowered here.
        val trueMaxScroll = max(0.0, groupHeight - viewportHeight)

        // Only increase maxOffset here.
        if (scrollModel.maxVertScrollOffset < trueMaxScroll) {
            scrollModel.maxVertScrollOffset = trueMaxScroll
        }

        // Check if the panel is currently visible vertically
        val panelY = PanelSearchUtils.findPanelY(rootPanel.group, targetPanel) ?: return
        val panelHeight = targetPanel.preferredHeight

        val currentScrollY = scrollModel.vertScrollOffset

        val panelBottomY = panelY + panelHeight
        val viewportBottomY = currentScrollY + viewportHeight

        // Only scroll down if the panel's bottom is below the viewport
        if (panelBottomY > viewportBottomY) {
            // Case A: Panel is larger than the viewport.
            // We prioritize showing the START of the panel so the user sees the header and
            // most tracks at the beginning.
            // Case B: Panel fits in viewport but sits lower down (Standard case).
            // We scroll minimally so the bottom edge of the panel hits the bottom edge of the viewport.
            val idealOffset =
                if (panelHeight > viewportHeight) {
                    // A panel taller than the viewport is aligned to its top; a smaller one is
                    // scrolled just enough for its bottom edge to meet the viewport's bottom.
                    // Example: viewport 400 at offset 0 and a panel at y 300 with height 200 gives
                    // bottom 500 and target 100; with group height 1000 the cap is 600, so it
                    // scrolls smoothly to 100.
                    panelY
                } else {
                    panelBottomY - viewportHeight
                }

            // IMPORTANT: Cap the new offset at the trueMaxScroll.
            val finalOffset = min(trueMaxScroll, idealOffset)

            // We strictly scroll DOWN to reveal content.
            // If the panel collapsed, the finalOffset will be less than the current scroll,
            // and this check (strictly greater) will skip the update.
            if (finalOffset > currentScrollY) {
                // The strict comparison means this never scrolls up, for example after a collapse
                // that makes the target smaller than the current offset.
                scrollModel.scrollToSmooth(finalOffset)
            }
        }
    }

    /**
     * Wraps each id as a track slice target; zoomToFit defaults to true.
     */
    fun selectSlices(
        sliceIds: List<Long>,
        zoomToFit: Boolean = true,
    ) {
        val targets = sliceIds.map { SliceTarget.TrackSlice(it) }
        selectSlicesAndNavigate(targets, zoomToFit)
    }

    /**
     * Selection resolves asynchronously to flow endpoints. Navigation then runs on the UI thread,
     * either zooming to fit the endpoints or only panning to them.
     */
    private fun selectSlicesAndNavigate(
        targets: List<SliceTarget>,
        zoomToFit: Boolean,
    ) {
        val timeAxisMove = if (zoomToFit) TimeAxisMove.ZOOM_TO_FIT else TimeAxisMove.PAN
        state.thenOnUiThread(
            selectSlicesWithoutMoving(targets),
            callback = { navigateToSlices(it, timeAxisMove) },
        )
    }

    /**
     * Resolves and selects targets within the main group only, without moving the view.
     */
    internal fun selectSlicesWithoutMoving(targets: List<SliceTarget>): ListenableFuture<List<FlowEndpoint>> =
        SliceSelectionHelper.selectSlices(
            state = state,
            searchablePanel = mainTracksRootPanel.group,
            targets = targets,
        )

    /**
     * Navigation also searches the main group; onEnd receives the navigator's result flag.
     */
    internal fun navigateToSlices(
        endpoints: List<FlowEndpoint>,
        timeAxisMove: TimeAxisMove = TimeAxisMove.ZOOM_TO_FIT,
        onEnd: (Boolean) -> Unit = {},
    ) = traceNavigator.navigateToSlices(endpoints, mainTracksRootPanel.group, timeAxisMove, onEnd = onEnd)

    /**
     * Expands groups so their child tracks can take part in the area selection: in the main
     * hierarchy for ids that are not pinned, and in the pinned group for every id. Each root then
     * adds its related track ids, thread selection is cleared, and the area selection is made.
     */
    internal fun selectArea(
        range: TimeSpan,
        trackIds: Set<String>,
    ): ListenableFuture<Selection.Selections> {
        trackIds
            // Pinned groups are handled independently from the track hierarchy.
            .filterNot { pinnedPanelsState?.isPinned(it) == true }
            .forEach {
                expandUnselectableGroups(PanelSearchUtils.findAndExpandPanel(mainTracksRootPanel.group, it))
            }
        trackIds.forEach {
            expandUnselectableGroups(PanelSearchUtils.findAndExpandPanel(pinnedRootPanel.group, it))
        }

        val mainIds = trackIds.filterNot { pinnedPanelsState?.isPinned(it) == true }
        val allAdjustedIds =
            mainTracksRootPanel.withRelatedTrackIds(mainIds) +
                pinnedRootPanel.withRelatedTrackIds(trackIds)

        // Clear thread-level selection: selectArea produces aggregate Area selections,
        // not individual slice/thread selections.
        state.clearSelectedThreads()
        return selectionHandler.selectArea(range, allAdjustedIds)
    }

    /**
     * Recurses only through groups whose summary is not Selectable; a null or non-group panel
     * stops the recursion.
     */
    private fun expandUnselectableGroups(panel: Panel?) {
        // Expand only groups with unselectable summaries, so child tracks are
        // available to the Area Selection logic.
        // Groups with selectable summaries keep their collapsed state.
        if (panel is TrackUiFactory.Group<*> && panel.summary !is Selectable) {
            panel.expand()
            repeat(panel.count) { expandUnselectableGroups(panel.getPanelAt(it)) }
        }
    }

    /**
     * Picks the pinned or main root and its scroll model by the pin state of the id; without
     * pinned state, everything is treated as main.
     */
    internal fun navigateToPanel(
        id: String,
        rangeToFit: TimeSpan?,
        onEnd: (Boolean) -> Unit,
    ) {
        val isPinned = pinnedPanelsState?.isPinned(id) ?: false
        val rootPanel: TracksRootPanel = if (isPinned) pinnedRootPanel else mainTracksRootPanel
        val scrollModel = if (isPinned) pinnedVerticalScrollModel else mainVerticalScrollModel

        traceNavigator.navigateToPanel(
            panelId = id,
            searchablePanel = rootPanel.group,
            scrollModel = scrollModel,
            rangeToFit = rangeToFit,
            onEnd = onEnd,
        )
    }

    /**
     * Checks the filter state against the main hierarchy only.
     */
    internal fun isFilteredOut(id: String) = PanelSearchUtils.isFilteredOut(mainTracksRootPanel.group, id)

    /**
     * Reports visible pinned rows first, then main rows, tagging each with its list.
     */
    internal fun forEachVisibleTrackRow(action: (id: String, isPinned: Boolean, isFullyVisible: Boolean) -> Unit) {
        pinnedRootPanel.forEachVisibleTrackRow { id, isFullyVisible -> action(id, true, isFullyVisible) }
        mainTracksRootPanel.forEachVisibleTrackRow { id, isFullyVisible ->
            action(id, false, isFullyVisible)
        }
    }

    /**
     * Returns the track of a single track or the summary of a group, searching the main group
     * only; any other panel type gives null.
     */
    internal fun findTrackContent(id: String): Panel? =
        when (val panel = PanelSearchUtils.findPanelById(mainTracksRootPanel.group, id)) {
            is TrackUiFactory.Single<*> -> panel.track
            is TrackUiFactory.Group<*> -> panel.summary
            else -> null
        }

    /**
     * Depth-first walk of the main hierarchy. putIfAbsent means the first panel met for a given id
     * wins when ids repeat.
     */
    internal fun findTrackContents(): Map<String, Panel> {
        val panels = HashMap<String, Panel>()
        fun visit(panel: Panel) {
            when (panel) {
                is TrackUiFactory.Single<*> -> panels.putIfAbsent(panel.id, panel.track)
                is TrackUiFactory.Group<*> -> panels.putIfAbsent(panel.id, panel.summary)
            }
            if (panel is Panel.Grouper) {
                for (index in 0 until panel.count) {
                    visit(panel.getPanelAt(index))
                }
            }
        }

        visit(mainTracksRootPanel.group)
        return panels
    }

    /**
     * Builds a new TimelineOutliersInfo on each request from the current state values, with a
     * setter that writes back to the state.
     */
    override fun getData(dataId: String): Any? =
        when {
            PerfettoDataKeys.TRACE_METADATA.`is`(dataId) -> state.traceMetadata
            PerfettoDataKeys.TIMELINE_OUTLIERS_INFO.`is`(dataId) ->
                TimelineOutliersInfo(
                    hasOutliers = state.hasOutliers,
                    isShowingRawTimeline = state.isShowingRawTimeline,
                    setShowRawTimeline = state::setShowRawTimeline,
                )

            PerfettoDataKeys.QUERY_ENGINE.`is`(dataId) -> state.qe
            else -> null
        }

    /**
     * Follows the parent's size, and is 0×0 while the component has no parent.
     */
    override fun getPreferredSize(): Dimension = this.parent?.size ?: Dimension(0, 0)

    /**
     * Overlays are painted after the children so they appear on top. The copied Graphics is
     * disposed in finally so transform changes do not leak to other painting.
     */
    override fun paintChildren(g: Graphics) {
        super.paintChildren(g)

        val g2 = g.create() as? Graphics2D ?: return

        try {
            paintCustomOverlays(g2)
        } finally {
            g2.dispose()
        }
    }

    private fun paintCustomOverlays(g2: Graphics2D) {
        val overlayCtx = RenderContext(g2)

        val originalTransform = g2.transform

        // Only showing panels contribute overlays, and each overlay sets its own transform before
        // its render action runs.
        allPanels.filter { it.isShowing }.forEach { trackPanel ->
            trackPanel.activeOverlays.forEach { overlay ->
                g2.transform = overlay.transform
                overlay.renderAction.invoke(overlayCtx)
            }
        }

        // Puts back the transform that was in place before the overlays ran.
        g2.transform = originalTransform
    }
}
