/*
 * Builds the label-column panels that wrap trace tracks and track groups. The factory functions
 * return TrackConfig UiFactory objects, and their createPanel wraps a track panel in Single, or
 * wraps a summary plus its children in Group. Both kinds draw a 280-px label column on the left
 * holding the title, indent shading and icons. The icons are placed right to left from a pin
 * anchor by getIconLayout, and the rest of the width belongs to the wrapped panel. Mouse moves
 * return a TrackTitleHover whose click runs an action. Each state change goes through
 * applyAndNotifyLayout, which mutates first and then calls the state's notifyLayoutChanged.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks

import com.android.tools.sherlock.common.analytics.TrackInteractionAnalytics
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.state.PinnedPanelsState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.constants.Theme.Icon
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.CopyablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FilterablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FilterablePanel.QueryMatcher
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel.Dragger
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel.Grouper
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel.Hover
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel.Repainter
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext.Truncate
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TextMeasurer
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitledPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Tooltip
import java.awt.Cursor
import java.awt.Point
import javax.swing.JComponent
import kotlin.math.max
import org.jetbrains.annotations.VisibleForTesting

/**
 * Holds no state of its own: all panel state lives in Single and Group instances, and the private
 * helpers below receive everything they need as arguments.
 */
object TrackUiFactory {
  /**
   * Delegates to the overload with no details callback and details hidden, so the label gets no
   * toggle icon.
   */
  fun <T : TrackPanel<T>> single(
    track: TrackConfig.Track.UiFactory<T>,
    sep: Boolean,
    truncate: Truncate,
    isPinned: Boolean = false,
  ): TrackConfig.Track.UiFactory<Panel> {
    return single(track, sep, null, false, truncate)
  }

  /**
   * On each createPanel call, asks the wrapped factory for a fresh track panel and wraps it in a
   * Single with the same id and depth. Layout changes go to that state's notifyLayoutChanged.
   */
  fun <T : TrackPanel<T>> single(
    track: TrackConfig.Track.UiFactory<T>,
    sep: Boolean,
    toggleDetails: ((T, Boolean) -> Unit)?,
    showDetails: Boolean,
    truncate: Truncate,
  ): TrackConfig.Track.UiFactory<Panel> =
    object : TrackConfig.Track.UiFactory<Panel> {
      override fun createPanel(
        state: PerfettoTraceState,
        pinnedState: PinnedPanelsState?,
        id: String,
        depth: Int,
      ): Panel =
        Single(
          id,
          track.createPanel(state, pinnedState, id, depth),
          pinnedState,
          sep,
          toggleDetails,
          showDetails,
          truncate,
          depth,
          state::notifyLayoutChanged,
        )
    }

  /**
   * Adapts a state-only track constructor into a UiFactory that ignores pinned state, id and depth
   * when building the track. The Single wrapper still receives them.
   */
  fun <T : TrackPanel<T>> single(
    track: (PerfettoTraceState) -> T,
    sep: Boolean,
    truncate: Truncate,
  ): TrackConfig.Track.UiFactory<Panel> =
    single(TrackConfig.Track.UiFactory<T> { state, _, _, _ -> track(state) }, sep, truncate)

  /**
   * Same adaptation as above, forwarded to the overload that takes isPinned.
   */
  fun <T : TrackPanel<T>> single(
    track: (PerfettoTraceState) -> T,
    sep: Boolean,
    truncate: Truncate,
    isPinned: Boolean,
  ): TrackConfig.Track.UiFactory<Panel> =
    single(TrackConfig.Track.UiFactory<T> { state, _, _, _ -> track(state) }, sep, truncate, isPinned)

  /**
   * Same adaptation, forwarded to the overload that keeps the details callback and the starting
   * details visibility.
   */
  fun <T : TrackPanel<T>> single(
    track: (PerfettoTraceState) -> T,
    sep: Boolean,
    toggleDetails: ((T, Boolean) -> Unit)?,
    showDetails: Boolean,
    truncate: Truncate,
    isPinned: Boolean,
  ): TrackConfig.Track.UiFactory<Panel> =
    single(
      TrackConfig.Track.UiFactory<T> { state, _, _, _ -> track(state) },
      sep,
      toggleDetails,
      showDetails,
      truncate,
    )

  /**
   * The named form the track builders pass: [hasDivider] draws the bottom border across the whole
   * width, [truncate] (also given as [renderTruncate] or [renderContextTruncationStrategy]) cuts
   * long titles, [isHidden] or [showByDefault] false starts the track with its details hidden, and
   * [showTrackName] false leaves the label column without the title. [glob] makes the track filter
   * read the query as a glob pattern. With [isExpandable], the label gets a details toggle; shown
   * details draw the [expandedPanelFunction] panel for the track under it.
   */
  fun <T : TrackPanel<T>> single(
    panelFunction: (PerfettoTraceState) -> T,
    hasDivider: Boolean = false,
    truncate: Truncate = Truncate.RIGHT,
    renderTruncate: Truncate = truncate,
    renderContextTruncationStrategy: Truncate = renderTruncate,
    isHidden: Boolean = false,
    showByDefault: Boolean = !isHidden,
    showTrackName: Boolean = true,
    glob: Boolean = false,
    expandedPanelFunction: ((PerfettoTraceState, T) -> Panel)? = null,
    isExpandable: Boolean = expandedPanelFunction != null,
  ): TrackConfig.Track.UiFactory<Panel> =
    TrackConfig.Track.UiFactory { state, pinnedState, id, depth ->
      Single(
        id,
        panelFunction(state),
        pinnedState,
        hasDivider,
        if (isExpandable) { _, _ -> } else null,
        showByDefault,
        renderContextTruncationStrategy,
        depth,
        state::notifyLayoutChanged,
        showTrackName = showTrackName,
        glob = glob,
        expandedPanelFactory = expandedPanelFunction?.let { f -> { track: T -> f(state, track) } },
      )
    }

  /**
   * The named form for a group whose summary is a plain header: it starts expanded when
   * [expandedByDefault] is set, and a [isSticky] group always starts expanded.
   */
  fun <T> group(
    headerPanelFactory: () -> T,
    expandedByDefault: Boolean = false,
    isSticky: Boolean = false,
  ): TrackConfig.Group.UiFactory where
      T : TitledPanel, T : CopyablePanel<T> =
    group(TrackConfig.Track.UiFactory<T> { _, _, _, _ -> headerPanelFactory() }, expandedByDefault || isSticky)

  /**
   * Adds the given children to a fresh CopyablePanel.Group on each createPanel call. toggleDetails
   * is null, so no toggle icon is laid out. Each expand or collapse from the title row is logged
   * through TrackInteractionAnalytics with that state's tracks.
   */
  fun <T> group(
    summary: TrackConfig.Track.UiFactory<T>,
    isExpanded: Boolean,
  ): TrackConfig.Group.UiFactory where
      T : TitledPanel, T : CopyablePanel<T> =
    TrackConfig.Group.UiFactory { state, pinnedState, children, id, depth ->
      val group = CopyablePanel.Group()
      children.forEach { group.add(it) }
      val panel =
        Group(
          id = id,
          summary = summary.createPanel(state, pinnedState, id, depth),
          children = group,
          pinnedState = pinnedState,
          toggleDetails = null,
          showDetails = false,
          expanded = isExpanded,
          depth = depth,
          onLayoutChanged = state::notifyLayoutChanged,
        ) {
          // Trailing lambda is onGroupToggled; it gets true when the title row expands the group
          // and false when it collapses it.
          TrackInteractionAnalytics.logTrackGroupToggled(state.tracks, id, it)
        }
      panel
    }

  /**
   * Variant with a details toggle: the callback receives the children group and the new
   * visibility. The panel is built through Group.of, which logs toggles by default.
   */
  fun <T> group(
    summary: TrackConfig.Track.UiFactory<T>,
    expanded: Boolean,
    toggleDetails: (CopyablePanel.Group, Boolean) -> Unit,
    showDetails: Boolean,
  ): TrackConfig.Group.UiFactory where
      T : TitledPanel, T : CopyablePanel<T> =
    TrackConfig.Group.UiFactory { state, pinnedState, children, id, depth ->
      val group = CopyablePanel.Group()
      children.forEach { group.add(it) }
      // Runs once at build time so the children start in the hidden state; with showDetails true
      // the callback is not called here.
      if (!showDetails) {
        // Details start hidden
        toggleDetails(group, false)
      }
      Group.of(
        id,
        summary.createPanel(state, pinnedState, id, depth),
        group,
        state,
        pinnedState,
        toggleDetails,
        showDetails,
        expanded,
        depth,
      )
    }

  /**
   * Adapts a no-argument summary factory; state, pinned state, id and depth are not passed to it.
   */
  fun <T> group(
    summary: () -> T,
    isExpanded: Boolean,
  ): TrackConfig.Group.UiFactory where
      T : TitledPanel, T : CopyablePanel<T> =
      group(TrackConfig.Track.UiFactory<T> { _, _, _, _ -> summary() }, isExpanded)

  /**
   * Adapts a summary factory that needs the state, pinned state and id but not the depth.
   */
  fun <T> group(
    summary: (PerfettoTraceState, PinnedPanelsState?, String) -> T,
    isExpanded: Boolean,
  ): TrackConfig.Group.UiFactory where
      T : TitledPanel, T : CopyablePanel<T> =
      group(
        object : TrackConfig.Track.UiFactory<T> {
          override fun createPanel(
            state: PerfettoTraceState,
            pinnedState: PinnedPanelsState?,
            id: String,
            depth: Int,
          ): T = summary(state, pinnedState, id)
        },
        isExpanded,
      )

  /**
   * Collapsible group panel. Collapsed, it shows the summary panel with the label column drawn
   * over it. Expanded, it shows a 25-px title row with the children stacked below. Filtering,
   * visibility and indexed access go straight to the children, while the group's own match uses
   * the summary's title and tags.
   */
  class Group<T> : Panel.Base, CopyablePanel<Group<T>>, Grouper, FilterablePanel
    where T : CopyablePanel<T>, T : TitledPanel {
    val id: String
    @VisibleForTesting val summary: T
    internal val children: CopyablePanel.Group
    // Changed only by expand() and by title-row clicks, and each change is followed by a layout
    // notification.
    internal var expanded: Boolean
      private set
    // Nesting level: each level indents the title by 15 px and adds one band of indent shading.
    private var depth: Int
    // Drives the toggle icon (UNFOLD_LESS when true) and is flipped by clicking it; the children
    // themselves are changed only through toggleDetails.
    private var showDetails: Boolean = false
    private val pinnedState: PinnedPanelsState?
    private val toggleDetails: ((CopyablePanel.Group, Boolean) -> Unit)?
    private val onLayoutChanged: (Panel?) -> Unit
    // Set by onMouseMove over the label area and cleared when the returned TrackTitleHover stops.
    // While true, the pin is drawn, and so is the hierarchy icon when collapsed.
    private var isHovered = false
    // When non-empty, a hierarchy icon is laid out, and hovering it shows one tooltip line per
    // entry.
    val hierarchyPath: List<String>?
    private val onGroupToggled: ((Boolean) -> Unit)?
    var tooltip: Tooltip? = null

    constructor(
      id: String,
      summary: T,
      children: CopyablePanel.Group,
      pinnedState: PinnedPanelsState?,
      toggleDetails: ((CopyablePanel.Group, Boolean) -> Unit)?,
      showDetails: Boolean,
      expanded: Boolean,
      depth: Int,
      onLayoutChanged: (Panel?) -> Unit,
      hierarchyPath: List<String>? = null,
      onGroupToggled: ((Boolean) -> Unit)? = null,
    ) {
      this.id = id
      this.summary = summary
      this.children = children
      this.pinnedState = pinnedState
      this.toggleDetails = toggleDetails
      this.showDetails = showDetails
      this.expanded = expanded
      this.depth = depth
      this.onLayoutChanged = onLayoutChanged
      this.hierarchyPath = hierarchyPath
      this.onGroupToggled = onGroupToggled
    }

    // Expanded height is the 25-px title row plus the children's height; for example, children
    // reporting 100 give 125. Collapsed, the summary's height is used and the label column is
    // drawn over it.
    override val preferredHeight: Double
      get() = if (expanded) 25.0 + children.preferredHeight else summary.preferredHeight

    // Keeps the current hierarchy path; the two-argument form lets callers replace it.
    override fun copy(depth: Int): Group<T> = copy(depth, hierarchyPath)

    // Copies the summary at the given depth and the children one level deeper. The current
    // expanded and showDetails values carry over, so the copy opens the same way. Callbacks and
    // pinned state are passed by reference.
    fun copy(
      depth: Int,
      hierarchyPath: List<String>? = this.hierarchyPath
    ): Group<T> =
      Group(
        id,
        summary.copy(depth),
        children.copy(depth + 1),
        pinnedState,
        toggleDetails,
        showDetails,
        expanded,
        depth,
        onLayoutChanged,
        hierarchyPath,
        onGroupToggled,
      )

    // Count and indexed access report the children even while collapsed, so callers can walk them
    // whatever the expansion.
    override val count: Int
      get() = children.count

    override fun getPanelAt(idx: Int): Panel =
      children.getPanelAt(idx)

    override fun setFiltered(idx: Int, isFiltered: Boolean) {
      children.setFiltered(idx, isFiltered)
    }

    override fun isFiltered(idx: Int): Boolean = children.isFiltered(idx)


    // Does nothing when already expanded, so no notification is sent. Unlike a title click, it
    // neither calls onGroupToggled nor passes this panel to onLayoutChanged.
    fun expand() {
      if (expanded) return
      applyAndNotifyLayout(onLayoutChanged) { expanded = true }
    }

    // Matches on the summary's title. Tags are used only when the summary is a TrackPanel;
    // otherwise an empty tag list is passed.
    override fun include(matcher: QueryMatcher): Boolean =
      matcher.matches(summary.title, (summary as? TrackPanel<*>)?.tags ?: emptyList())

    override fun setVisible(idx: Int, isVisible: Boolean) {
      children.setVisible(idx, isVisible)
    }

    // Expanded, the children get the height minus the 25-px title row; collapsed, the summary gets
    // the full size. The panel not on screen is not resized.
    override fun setSize(width: Double, height: Double) {
      super.setSize(width, height)
      if (expanded) {
        children.setSize(width, height - 25)
      } else {
        summary.setSize(width, height)
      }
    }

    // The tooltip overlay is registered before the body draws. It exists only while the hierarchy
    // icon is hovered.
    override fun render(ctx: RenderContext, repainter: Repainter) {
      val tooltip = this.tooltip
      if (tooltip != null) {
        ctx.addOverlay(tooltip.area) { tooltip.render(it) }
      }
      if (expanded) {
        renderExpanded(ctx, repainter)
      } else {
        renderCollapsed(ctx, repainter)
      }
    }

    // Drags on the expanded title row start nothing. Below it, the children handle the drag with y
    // shifted up by 25, and the result is shifted back down.
    override fun onDragStart(x: Double, y: Double, mods: Int): Dragger {
      return if (expanded) {
        if (y < 25.0) Dragger.NONE
        else children.onDragStart(x, y - 25.0, mods).translated(0.0, 25.0)
      } else summary.onDragStart(x, y, mods)
    }

    // Hit-tests in priority order. First the title row: the title text toggles expansion, then
    // come the hierarchy icon, the details toggle and the pin. Then the collapsed label area, then
    // the body. Each label branch sets isHovered and returns a TrackTitleHover, so stop() clears
    // it.
    override fun onMouseMove(repainter: Repainter, x: Double, y: Double, mods: Int): Hover {
      val iconLayout = getIconLayout(expanded)

      // Title row: collapse/expand, hierarchy tooltip, details toggle and pin
      if (y < 25 && (expanded || x < 280)) {
        isHovered = true
        // Clickable title width, for example depth 2 and a 100-px title give 20+30+100 = 150. It
        // is capped at textLimitX so it never overlaps the icons.
        val maxWidth = Math.min(20 + depth * 15 + TextMeasurer.measure(summary.title).width, iconLayout.textLimitX)

        if (x < maxWidth) { // Hovering over title text
          // Collapsing passes no panel to the layout callback; expanding passes this group as the
          // panel that grew.
          return if (expanded) {
              TrackTitleHover(Hover.NONE, Runnable {
                  applyAndNotifyLayout(onLayoutChanged) {
                      expanded = false
                      onGroupToggled?.invoke(false)
                  }
              })
          } else {
              TrackTitleHover(summary.onMouseMove(repainter, x, y, mods), Runnable {
                  applyAndNotifyLayout(onLayoutChanged, this) {
                      expanded = true
                      onGroupToggled?.invoke(true)
                  }
              })
          }
        } else if (iconLayout.hierarchyX != null && x >= iconLayout.hierarchyX && x < iconLayout.hierarchyX + 16) { // Hovering over hierarchy icon
            // hierarchyX is only non-null when hierarchyPath is non-empty, which is what the
            // non-null assertion relies on.
            tooltip = createHierarchyTooltip(hierarchyPath!!, x, y)
            // Overlay hover whose redraw area is the tooltip's; stopping it removes the tooltip,
            // and it has no click action.
            return TrackTitleHover(object : Hover {
                override val redraw: Area
                  get() = tooltip?.area ?: Area.EMPTY
                override val isOverlay: Boolean = true
                override fun stop() {
                    tooltip = null
                }
            }, null)
        } else if (expanded && iconLayout.toggleX != null && x >= iconLayout.toggleX && x < iconLayout.toggleX + 16) { // Hovering over toggle icon (expanded)
             // Checked only when expanded, because the collapsed rendering draws no toggle icon.
             // Showing details passes this group to the layout callback; hiding passes null.
             return TrackTitleHover(Hover.NONE, Runnable {
                 applyAndNotifyLayout(onLayoutChanged, if (showDetails) null else this) {
                     showDetails = !showDetails
                     toggleDetails?.invoke(this.children, showDetails)
                 }
             })
        } else if (pinnedState != null && x >= iconLayout.pinX && x < iconLayout.pinX + 16) { // Hovering over pin icon
            // Flips the pin for this id on click, then notifies the layout with no panel.
            return TrackTitleHover(Hover.NONE, Runnable {
                applyAndNotifyLayout(onLayoutChanged) {
                    if (pinnedState.isPinned(id)) pinnedState.unpin(id) else pinnedState.pin(id)
                }
            })
        } else { // Hovering over empty space in title row
          // Still a TrackTitleHover, so the title cell repaints and the hover flag clears later,
          // but a click does nothing.
          return TrackTitleHover(Hover.NONE, null)
        }
      }

      if (pinnedState != null && !expanded && x < 280) {
          // Keep the pin icon visible while hovering below the title of a collapsed group
          isHovered = true
          return TrackTitleHover(Hover.NONE, null)
      }

      // Expanded, the move goes to the children with y shifted up by 25, and their hover is
      // shifted back down; collapsed, the summary gets it unchanged.
      return if (expanded) {
        children.onMouseMove(repainter.translated(0.0, 25.0), x, y - 25, mods).translated(0.0, 25.0)
      } else {
        summary.onMouseMove(repainter, x, y, mods)
      }
    }

    // The pin anchor depends on expansion (see getPinIconStart); the toggle and hierarchy icons
    // are placed to its left.
    private fun getIconLayout(expanded: Boolean): IconLayout {
      val pinX = getPinIconStart(expanded)
      return TrackUiFactory.getIconLayout(toggleDetails != null, !hierarchyPath.isNullOrEmpty(), pinX)
    }

    // Background and shading come first, then the children draw in a context shifted by 25 px, and
    // the icons come last so they sit on top of the title row.
    private fun renderExpanded(ctx: RenderContext, repainter: Repainter) {
      val iconLayout = getIconLayout(true)
      // Background
      ctx.fillRect(0.0, 0.0, width, 25.0, Theme.Color.EXPANDED_TRACK_BACKGROUND)

      // Draw indent shading
      drawIndentShading(ctx, 25.0, depth)

      // Draw title centered vertically
      ctx.drawTextCenterVert(
        summary.title,
        20.0 + depth * 15.0,
        0.0,
        25.0,
        Theme.Color.TEXT_MAIN
      )

      // Render children below the title row
      ctx.withTranslation(0.0, 25.0) {
        // The repainter is shifted as well, so repaints the children request land at their
        // position on screen.
        children.render(ctx, repainter.translated(0.0, 25.0))
      }

      // Draw bottom border
      ctx.drawLine(0.0, height - 1, width, height - 1, Theme.Color.PANEL_BORDER)

      // Draw toggle icon if applicable
      if (iconLayout.toggleX != null) {
          val icon = if (showDetails) Icon.UNFOLD_LESS else Icon.UNFOLD_MORE
          ctx.drawIcon(icon, iconLayout.toggleX, 0.0, 25.0)
      }

      // Draw hierarchy icon if applicable
      if (iconLayout.hierarchyX != null) {
          ctx.drawIcon(Icon.HIERARCHY, iconLayout.hierarchyX, 0.0, 25.0)
      }

      // Draw pin icon if pinned or hovered
      drawPinIcon(ctx, pinnedState, id, isHovered, iconLayout.pinX)

      // Draw expanded state icon
      ctx.drawIcon(Icon.ARROW_DOWN, depth * 15.0, 0.0, 25.0)
    }

    // The title column is clipped to 280 px. The summary renders after the borders and icons, so
    // anything it paints there covers them.
    private fun renderCollapsed(ctx: RenderContext, repainter: Repainter) {
      val iconLayout = getIconLayout(false)

      // Clip text area
      ctx.withClip(0.0, 0.0, 280.0, height) {
          // The title starts after the arrow icon and the indent; for example, depth 1 gives x =
          // 35.
          val x = 20.0 + depth * 15.0
          // For example, with no toggle or hierarchy icon textLimitX is 260, so at depth 1 the
          // title gets 260 - 4 - 35 = 221 px.
          val maxWidth = iconLayout.textLimitX - 4.0 - x // Available width for text

          // Draw title
          ctx.drawTextLeftTruncate(
              summary.title,
              x, 0.0, maxWidth, 25.0,
              Theme.Color.TEXT_MAIN
          )

          // Draw indent shading
          drawIndentShading(ctx, height, depth)

          // Draw subtitle
          val subtitle = summary.subtitle
          // The subtitle is drawn from y 25, below the title row, and only when it is non-empty.
          if (!subtitle.isNullOrEmpty()) {
            ctx.drawText(subtitle, x, 25.0, Theme.Color.TEXT_ALT)
          }
      }

      // Draw hierarchy icon if available and hovered
      if (iconLayout.hierarchyX != null && isHovered) {
         // Collapsed, the hierarchy icon appears only while hovered; expanded, it is always drawn.
         ctx.drawIcon(Icon.HIERARCHY, iconLayout.hierarchyX, 0.0, 25.0)
      }

      // Draw pin icon if pinned or hovered
      drawPinIcon(ctx, pinnedState, id, isHovered, iconLayout.pinX)

      // Draw separator line
      ctx.drawLine(279.0, 0.0, 279.0, height - 1, Theme.Color.PANEL_BORDER)
      // Draw bottom border
      ctx.drawLine(0.0, height - 1, width, height - 1, Theme.Color.PANEL_BORDER)

      summary.render(ctx, repainter)

      // Draw collapsed state icon
      ctx.drawIcon(Icon.ARROW_RIGHT, depth * 15.0, 0.0, 25.0)
    }

    // Collapsed, the pin sits at 260. Expanded, it moves right when the title and other icons need
    // more room. Example: depth 1, a 300-px title and both icons give 20+15+4+300+32 = 371. That
    // beats 260, so the toggle lands at 355 and the hierarchy icon at 339, just past the text end.
    private fun getPinIconStart(expanded: Boolean): Double {
        val baseAnchorX = 260.0

        if (!expanded) {
          // When collapsed, always use the base anchor
          return baseAnchorX
        }

        // When expanded, calculate the effective anchor
        // 1. Calculate the natural right edge of the text content
        val textRight = 20.0 + depth * 15 + 4 + TextMeasurer.measure(summary.title).width
        // 2. Calculate how many right icons are displayed
        val numIcons = (if (toggleDetails != null) 1 else 0) + (if (hierarchyPath?.isNotEmpty() == true) 1 else 0)
        // 16 px per icon, the same step getIconLayout subtracts.
        val iconReservedSpace = numIcons * 16.0
        // 3. Calculate the required position based on text and icons
        val requiredPinXBasedOnContent = textRight + iconReservedSpace
        // 4. The effective anchor is the *maximum* of the required position and the base anchor
        val effectiveAnchorX = max(requiredPinXBasedOnContent, baseAnchorX)
        return effectiveAnchorX
    }

    // Picks which supertype implementation to use: filter updates come from Grouper, and query
    // matching comes from FilterablePanel.
    override fun updateFilter(include: (Panel) -> Panel.FilterValue): Boolean = super<Grouper>.updateFilter(include)

    override fun include(query: String, isRegex: Boolean): Boolean = super<FilterablePanel>.include(query, isRegex)

    // Clears the group's hover flag when the hover ends, so the pin and the collapsed hierarchy
    // icon hide on the next paint.
    private inner class TrackTitleHover(child: Hover, click: Runnable?) :
      TrackTitleHoverBase(child, click) {
      override fun stop() {
          super.stop()
          this@Group.isHovered = false
      }
    }

    companion object {
      /**
       * Builds a Group wired to the state's notifyLayoutChanged. Unless the caller passes its own
       * onGroupToggled (or null), expand and collapse from the title row are logged through
       * TrackInteractionAnalytics.
       */
      fun <T> of(
        id: String,
        summary: T,
        group: CopyablePanel.Group,
        state: PerfettoTraceState,
        pinnedState: PinnedPanelsState?,
        toggleDetails: ((CopyablePanel.Group, Boolean) -> Unit)?,
        showDetails: Boolean,
        expanded: Boolean,
        depth: Int,
        hierarchyPath: List<String>? = null,
        onGroupToggled: ((Boolean) -> Unit)? = { isExpanded ->
          TrackInteractionAnalytics.logTrackGroupToggled(state.tracks, id, isExpanded)
        },
      ): Group<T> where T : CopyablePanel<T>, T : TitledPanel {
        val onLayoutChanged = state::notifyLayoutChanged
        return Group(
          id = id,
          summary = summary,
          children = group,
          pinnedState = pinnedState,
          toggleDetails = toggleDetails,
          showDetails = showDetails,
          expanded = expanded,
          depth = depth,
          onLayoutChanged = onLayoutChanged,
          hierarchyPath = hierarchyPath,
          onGroupToggled = onGroupToggled,
        )
      }
    }
  }

  /**
   * Wraps one track panel with a 280-px label column drawn over its left side. An optional extra
   * panel is stacked below the track while details are shown. It listens to the track, so
   * expansion the track reports also flips the details state here.
   */
  class Single<T : TrackPanel<T>> : Panel.Base, CopyablePanel<Single<T>>, FilterablePanel {
    val id: String
    val track: T
    private var depth: Int
    private val pinnedState: PinnedPanelsState?
    private val sep: Boolean
    private val toggleDetails: ((T, Boolean) -> Unit)?
    private var showDetails: Boolean
    /**
     * How the title is cut when it exceeds the space left of the icons.
     */
    private var truncate: Truncate
    private val onLayoutChanged: (Panel?) -> Unit
    /**
     * Set while the pointer is in the label column and cleared when the returned TrackTitleHover
     * stops; the pin and hierarchy icons show only while it is set.
     */
    private var isHoveredOnLabel = false
    val hierarchyPath: List<String>?
    var tooltip: Tooltip? = null
    /**
     * When false, the label column keeps its shading, chip and icons but draws no title.
     */
    private val showTrackName: Boolean
    private val glob: Boolean
    /**
     * Kept so each copy builds its own expanded panel from its own copy of the track.
     */
    private val expandedPanelFactory: ((T) -> Panel)?
    /** Drawn under the track while its details are shown. */
    private val expandedPanel: Panel?

    override val preferredHeight: Double
      get() = track.preferredHeight + (expandedPanel?.takeIf { showDetails }?.preferredHeight ?: 0.0)

    override fun copy(depth: Int): Single<T> = copy(depth, hierarchyPath)

    /**
     * Copies the track at the new depth and carries showDetails over. The constructor then builds
     * a new expanded panel and registers a new listener on the copied track.
     */
    fun copy(depth: Int, hierarchyPath: List<String>? = this.hierarchyPath): Single<T> = Single(
      id,
      track.copy(depth),
      pinnedState,
      sep,
      toggleDetails,
      showDetails,
      truncate,
      depth,
      onLayoutChanged,
      hierarchyPath,
      showTrackName,
      glob,
      expandedPanelFactory,
    )

    /**
     * Same as copy, except the copy always draws the full-width bottom border.
     */
    fun copyWithSeparator(depth: Int, hierarchyPath: List<String>? = this.hierarchyPath): Single<T> = Single(
      id,
      track.copy(depth),
      pinnedState,
      true,
      toggleDetails,
      showDetails,
      truncate,
      depth,
      onLayoutChanged,
      hierarchyPath,
      showTrackName,
      glob,
      expandedPanelFactory,
    )

    constructor(
      id: String,
      track: T,
      pinnedState: PinnedPanelsState?,
      sep: Boolean,
      toggleDetails: ((T, Boolean) -> Unit)?,
      showDetails: Boolean,
      truncate: Truncate,
      depth: Int,
      onLayoutChanged: (Panel?) -> Unit,
      hierarchyPath: List<String>? = null,
      showTrackName: Boolean = true,
      glob: Boolean = false,
      expandedPanelFactory: ((T) -> Panel)? = null,
    ) {
      this.showTrackName = showTrackName
      this.glob = glob
      this.expandedPanelFactory = expandedPanelFactory
      // Created once per panel, whether details start shown or not, so toggling only changes
      // whether it is laid out and drawn.
      this.expandedPanel = expandedPanelFactory?.invoke(track)
      this.id = id
      this.track = track
      this.pinnedState = pinnedState
      this.sep = sep
      this.toggleDetails = toggleDetails
      this.showDetails = showDetails
      this.truncate = truncate
      this.depth = depth
      this.onLayoutChanged = onLayoutChanged
      this.hierarchyPath = hierarchyPath
      // Routes expansion that the track itself reports through setExpanded, keeping showDetails,
      // the toggle icon and the layout in step. Each construction registers its own listener on
      // its own track.
      track.addListener(
          object : TrackPanel.Listener {
              override fun onTrackExpanded(expanded: Boolean) {
                  this@Single.setExpanded(expanded)
              }
          }
      )
    }

    /**
     * Returns early when nothing changes. showDetails is set before toggleDetails runs, so a
     * re-entrant call with the same value stops at this guard. Showing passes this panel to the
     * layout callback; hiding passes null.
     */
    fun setExpanded(isExpanded: Boolean) {
      if (showDetails == isExpanded) return
      applyAndNotifyLayout(onLayoutChanged, if (isExpanded) this else null) {
          showDetails = isExpanded
          toggleDetails?.invoke(track, showDetails)
      }
    }

    /**
     * Matches on the track's own title and tags.
     */
    override fun include(matcher: FilterablePanel.QueryMatcher): Boolean {
      return matcher.matches(track.title, track.tags)
    }

    // A glob track reads the query as a glob pattern ('*' any run, '?' one character).
    override fun include(query: String, isRegex: Boolean): Boolean =
      if (glob && !isRegex) {
        // For example, the glob cpu*freq? becomes escaped "cpu", then ".*", then escaped "freq",
        // then ".", and is matched as a regex. A query already flagged as regex skips this
        // conversion.
        super<FilterablePanel>.include(
          query.split('*').joinToString(".*") { part -> part.split('?').joinToString(".") { Regex.escape(it) } },
          true,
        )
      } else super<FilterablePanel>.include(query, isRegex)

    /**
     * With details shown, the track keeps its preferred height and the expanded panel gets the
     * rest; for example, h 200 and a track of 50 give 150. Otherwise the track takes the whole
     * size.
     */
    override fun setSize(w: Double, h: Double) {
      super.setSize(w, h)
      val expanded = expandedPanel?.takeIf { showDetails }
      if (expanded == null) {
        track.setSize(w, h)
      } else {
        track.setSize(w, track.preferredHeight)
        expanded.setSize(w, h - track.preferredHeight)
      }
    }

    /**
     * Uses the default pin anchor of 260, since a Single has no expanded title row to make room
     * for.
     */
    private fun getIconLayout(): IconLayout {
        return TrackUiFactory.getIconLayout(toggleDetails != null, !hierarchyPath.isNullOrEmpty())
    }

    /**
     * The tooltip overlay is registered first. The label column is clipped to 280 px, so titles
     * and chips stay out of the track area. The icons and borders draw outside the clip, then the
     * track, then the expanded panel.
     */
    override fun render(ctx: RenderContext, repainter: Repainter) {
      val tooltip = this.tooltip
      if (tooltip != null) {
        ctx.addOverlay(tooltip.area) { tooltip.render(it) }
      }
      val iconLayout = getIconLayout()
      ctx.withClip(0.0, 0.0, 280.0, height) {
        // Indents by depth - 1 levels, one less than a Group title; for example, depth 1 gives x =
        // 20.
        val x = 20.0 + (depth - 1) * 15.0
        if (showTrackName) ctx.drawTextTruncate(
          track.title,
          x,
          0.0,
          iconLayout.textLimitX - 4.0 - x,
          25.0,
          Theme.Color.TEXT_MAIN,
          truncate,
        )
        // The chip needs a 16-px row below the 25-px title, so it is drawn only at heights of 41
        // or more.
        track.trackChipText?.let { trackType ->
          if (height >= 41) { // Only when there is room below the title
            ctx.drawChip(trackType, x, 25.0, 16.0, Theme.Color.TEXT_ALT)
          }
        }
        drawIndentShading(ctx, height, depth)
      }
      if (iconLayout.toggleX != null) {
        val icon = if (showDetails) Icon.UNFOLD_LESS else Icon.UNFOLD_MORE
        ctx.drawIcon(icon, iconLayout.toggleX, 0.0, 25.0)
      }
      // The hierarchy icon shows only while the label is hovered.
      if (iconLayout.hierarchyX != null && isHoveredOnLabel) {
          ctx.drawIcon(Icon.HIERARCHY, iconLayout.hierarchyX, 0.0, 25.0)
      }
      drawPinIcon(ctx, pinnedState, id, isHoveredOnLabel, iconLayout.pinX)
      ctx.setColor(Theme.Color.PANEL_BORDER)
      ctx.drawLine(279.0, 0.0, 279.0, height)
      // Without sep, the bottom border starts at the column divider, leaving the label column
      // open.
      ctx.drawLine(if (sep) 0.0 else 280.0, height - 1, width, height - 1)
      track.render(ctx, repainter)
      // The expanded panel is drawn below the track, offset by the track's preferred height, the
      // same split setSize uses.
      expandedPanel?.takeIf { showDetails }?.let { expanded ->
        val dy = track.preferredHeight
        ctx.withTranslation(0.0, dy) { expanded.render(ctx, repainter.translated(0.0, dy)) }
      }
    }


    /**
     * Drags below the track's preferred height go to the shown expanded panel, shifted into its
     * coordinates; all others go to the track, including drags in the label column.
     */
    override fun onDragStart(x: Double, y: Double, mods: Int): Dragger {
      val expanded = expandedPanel?.takeIf { showDetails }
      val dy = track.preferredHeight
      return if (expanded != null && y >= dy) expanded.onDragStart(x, y - dy, mods).translated(0.0, dy)
      else track.onDragStart(x, y, mods)
    }

    /**
     * The shown expanded panel gets first claim on everything below the track, even inside the
     * label column, where isHoveredOnLabel is then not set.
     */
    override fun onMouseMove(repainter: Repainter, x: Double, y: Double, mods: Int): Hover {
      val expanded = expandedPanel?.takeIf { showDetails }
      if (expanded != null && y >= track.preferredHeight) {
        val dy = track.preferredHeight
        return expanded.onMouseMove(repainter.translated(0.0, dy), x, y - dy, mods).translated(0.0, dy)
      }
      // In the label column the track still receives the move, so its own hover runs; the title
      // hover adds the click action and the repaint of the label.
      if (x < 280) {
        isHoveredOnLabel = true
        val iconLayout = getIconLayout()

        if (iconLayout.hierarchyX != null && y < 25 && x >= iconLayout.hierarchyX && x < iconLayout.hierarchyX + 16) {
          // hierarchyX is only non-null when hierarchyPath is non-empty, which is what the
          // non-null assertion relies on.
          tooltip = createHierarchyTooltip(hierarchyPath!!, x, y)
          return TrackTitleHover(
              object : Hover {
                override val redraw: Area
                  get() = tooltip?.area ?: Area.EMPTY
                override val isOverlay: Boolean = true
                override fun stop() { tooltip = null }
              }, null
          )
        }

        // A toggle click goes through setExpanded, the same path the track listener uses.
        if (iconLayout.toggleX != null && y < 25 && x >= iconLayout.toggleX && x < iconLayout.toggleX + 16) {
          return TrackTitleHover(
            track.onMouseMove(repainter, x, y, mods),
            Runnable { setExpanded(!showDetails) },
          )
        } else if (pinnedState != null && y < 25 && x >= iconLayout.pinX && x < iconLayout.pinX + 16) {
          // Flips the pin for this id on click, then notifies the layout with no panel.
          return TrackTitleHover(
            track.onMouseMove(repainter, x, y, mods),
            Runnable {
              applyAndNotifyLayout(onLayoutChanged) {
                if (pinnedState.isPinned(id)) {
                  pinnedState.unpin(id)
                } else {
                  pinnedState.pin(id)
                }
              }
            },
          )
        } else {
          return TrackTitleHover(track.onMouseMove(repainter, x, y, mods), null)
        }
      }
      // Right of the label column, the track handles the move alone.
      return track.onMouseMove(repainter, x, y, mods)
    }

    /**
     * Clears the label hover flag when the hover ends, hiding the hover-only icons on the next
     * paint.
     */
    private inner class TrackTitleHover(child: Hover, click: Runnable?) :
        TrackTitleHoverBase(child, click) {
      override fun stop() {
        super.stop()
        this@Single.isHoveredOnLabel = false
      }
    }
  }

  // Hover over a track title that optionally runs a click action in addition to the wrapped hover
  private abstract class TrackTitleHoverBase(
    private val child: Hover,
    private val clickAction: Runnable?,
  ) : Hover {
    /**
     * Always repaints the 280×25 title cell along with the child's area, so hover-only icons
     * appear and disappear.
     */
    override val redraw: Area
      get() = child.redraw.combine(Area(0.0, 0.0, 280.0, 25.0))

    override fun stop() {
      child.stop()
    }

    override val isOverlay: Boolean
      get() = child.isOverlay

    /**
     * The child's click runs first. When a click action is present, it then runs and the click
     * counts as handled, whatever the child returned.
     */
    override fun click(): Boolean {
      val r = child.click()
      if (clickAction != null) {
        clickAction.run()
        return true
      }
      return r
    }

    /**
     * Same rule as click() for the variant that receives the component and point.
     */
    override fun click(owner: JComponent, point: Point): Boolean {
      val r = child.click(owner, point)
      if (clickAction != null) {
        clickAction.run()
        return true
      }
      return r
    }

    /**
     * Right clicks skip the click action and go only to the child.
     */
    override fun rightClick(): Boolean = child.rightClick()

    override fun rightClick(owner: JComponent, point: Point): Boolean = child.rightClick(owner, point)

    /**
     * A hand cursor marks a clickable title element; otherwise the child's cursor is kept.
     */
    override val cursor: Cursor?
      get() = if (clickAction == null) child.cursor else Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
  }

  /**
   * Mutates first and notifies after, so the layout pass sees the new state. expandedPanel names
   * the panel that grew, or is null when none did.
   */
  private fun applyAndNotifyLayout(onLayoutChanged: (Panel?) -> Unit, expandedPanel: Panel? = null, action: () -> Unit) {
    action()
    onLayoutChanged(expandedPanel)
  }

  /**
   * Nothing is drawn without pin state; otherwise the icon that pinnedState gives for this id
   * shows while hovered or pinned.
   */
  private fun drawPinIcon(ctx: RenderContext, pinnedState: PinnedPanelsState?, id: String, isHovered: Boolean, x: Double) {
    if (pinnedState == null) return

    if (isHovered || pinnedState.isPinned(id)) {
      ctx.drawIcon(pinnedState.icon(id), x, 0.0, 25.0)
    }
  }

  /**
   * One 15-px band per level starting at x 0, colored by step; for example, depth 2 fills 0–15 and
   * 15–30.
   */
  private fun drawIndentShading(ctx: RenderContext, height: Double, depth: Int) {
    for (step in 0 until depth) {
      ctx.fillRect(step * 15.0, 0.0, 15.0, height, Theme.Color.getAlternatingIndentColor(step))
    }
  }

  /**
   * One line per path entry, each indented two spaces more than the one before; for example, [a,
   * b] gives "↳ a" and "  ↳ b". The tooltip is placed 10 px right of and 7 px below the pointer.
   */
  private fun createHierarchyTooltip(path: List<String>, x: Double, y: Double): Tooltip {
      val lines = mutableListOf<String>()
      val separator = "  "
      val arrow = "↳ "

      for ((index, pathStep) in path.withIndex()) {
          val prefix = separator.repeat(index) + arrow
          lines.add(prefix + pathStep)
      }
      return Tooltip.forLines(lines, x + 10, y + 7)
  }

  /**
   * X positions within the label column. toggleX and hierarchyX are null when that icon is absent,
   * and textLimitX is where the leftmost icon begins.
   */
  private data class IconLayout(
      val pinX: Double,
      val toggleX: Double?,
      val hierarchyX: Double?,
      val textLimitX: Double
  )

  // Icons are laid out right to left starting at the pin; the text ends where the icons begin
  private fun getIconLayout(hasToggle: Boolean, hasHierarchy: Boolean, pinX: Double = 260.0): IconLayout {
      /**
       * For example, pin 260 with both icons puts the toggle at 244, the hierarchy icon at 228 and
       * the text limit at 228; with neither icon, text runs to 260.
       */
      var currentX = pinX
      val finalPinX = currentX
      var toggleX: Double? = null
      var hierarchyX: Double? = null
      if (hasToggle) {
          currentX -= 16
          toggleX = currentX
      }
      if (hasHierarchy) {
          currentX -= 16
          hierarchyX = currentX
      }
      return IconLayout(finalPinX, toggleX, hierarchyX, currentX)
  }

}
