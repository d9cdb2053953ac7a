/*
 * Panels that can be duplicated at a new nesting depth, and Group, a vertical stack of child
 * panels. Group keeps three parallel lists: children, filtered flags and hidden flags. add, remove
 * and clear change all three together, so an index names the same child in each list. A child
 * takes room only when it is neither filtered nor hidden. Sizing, rendering and hit testing all
 * walk the shown children top to bottom, so a child's top is the sum of the preferred heights of
 * the shown children above it.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

/**
 * A panel that can be copied, to be shown a second time (for example pinned) at another nesting
 * depth.
 */
interface CopyablePanel<T : CopyablePanel<T>> : Panel {
  fun copy(depth: Int): T

  /** Panels stacked top to bottom; hidden and filtered ones take no room. */
  class Group : Panel.Base(), Panel.Grouper, CopyablePanel<Group> {
    private val panels = mutableListOf<Panel>()
    private val filtered = mutableListOf<Boolean>()
    private val hidden = mutableListOf<Boolean>()

    fun add(panel: Panel) {
      panels.add(panel)
      filtered.add(false)
      hidden.add(false)
    }

    fun remove(panel: Panel) {
      val idx = panels.indexOf(panel)
      if (idx < 0) return
      panels.removeAt(idx)
      filtered.removeAt(idx)
      hidden.removeAt(idx)
    }

    fun clear() {
      panels.clear()
      filtered.clear()
      hidden.clear()
    }

    override val count: Int
      get() = panels.size

    override fun getPanelAt(idx: Int): Panel = panels[idx]

    override fun setFiltered(idx: Int, isFiltered: Boolean) {
      filtered[idx] = isFiltered
    }

    override fun isFiltered(idx: Int): Boolean = filtered[idx]

    override fun setVisible(idx: Int, isVisible: Boolean) {
      hidden[idx] = !isVisible
    }

    fun isShown(idx: Int) = !filtered[idx] && !hidden[idx]

    /**
     * Every child must itself be a CopyablePanel, or the cast fails. copy.add appends in the same
     * order as the original list, so each flag can be copied by index.
     */
    override fun copy(depth: Int): Group {
      val copy = Group()
      panels.forEachIndexed { idx, panel ->
        copy.add((panel as CopyablePanel<*>).copy(depth))
        copy.filtered[idx] = filtered[idx]
        copy.hidden[idx] = hidden[idx]
      }
      return copy
    }

    override val preferredHeight: Double
      get() = panels.indices.filter { isShown(it) }.sumOf { panels[it].preferredHeight }

    /**
     * Each shown child gets its own preferred height rather than a share of the group's height.
     * Filtered and hidden children keep their old size.
     */
    override fun setSize(width: Double, height: Double) {
      super.setSize(width, height)
      for (idx in panels.indices) {
        if (isShown(idx)) panels[idx].setSize(width, panels[idx].preferredHeight)
      }
    }

    override fun render(ctx: RenderContext, repainter: Panel.Repainter) {
      val clip = ctx.clip.bounds2D
      var y = 0.0
      for (idx in panels.indices) {
        if (!isShown(idx)) continue
        val panel = panels[idx]
        val h = panel.preferredHeight
        // Panels outside the clip are skipped.
        if (y + h >= clip.y && y <= clip.y + clip.height) {
          // The repainter is shifted by the same offset, so the child's repaint areas, given in
          // its own coordinates, land at its place in the group.
          ctx.withTranslation(0.0, y) { panel.render(ctx, repainter.translated(0.0, y)) }
        }
        y += h
      }
    }

    /** The shown panel at height [y], with its top. */
    private fun panelAt(y: Double): Pair<Panel, Double>? {
      var top = 0.0
      for (idx in panels.indices) {
        if (!isShown(idx)) continue
        val h = panels[idx].preferredHeight
        // Each child spans a half-open range, so a y on a boundary belongs to the lower child.
        // With heights 30 and 50, y = 30 hits the second child with top 30.
        if (y >= top && y < top + h) return panels[idx] to top
        top += h
      }
      return null
    }

    override fun onDragStart(x: Double, y: Double, mods: Int): Panel.Dragger {
      val (panel, top) = panelAt(y) ?: return Panel.Dragger.NONE
      // The child sees y relative to its own top, and its dragger is shifted back so the areas it
      // returns are in group coordinates.
      return panel.onDragStart(x, y - top, mods).translated(0.0, top)
    }

    override fun onMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
      val (panel, top) = panelAt(y) ?: return Panel.Hover.NONE
      return panel.onMouseMove(repainter.translated(0.0, top), x, y - top, mods).translated(0.0, top)
    }

    /**
     * Uses Grouper's filtering, which sets each child's filtered flag and reports whether any
     * child shows. The explicit super choice is needed because Group inherits updateFilter through
     * more than one interface.
     */
    override fun updateFilter(include: (Panel) -> Panel.FilterValue): Boolean = super<Panel.Grouper>.updateFilter(include)
  }
}
