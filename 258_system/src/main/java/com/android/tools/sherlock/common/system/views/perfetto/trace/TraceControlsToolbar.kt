/*
 * Lays out the toolbar above the trace, with the reset dropdown at a fixed width on the left and
 * the search or SQL bar to its right. A private LayoutManager reads the bar's mode on every pass.
 * In search mode the bar keeps its preferred width and is centred in the leftover space; in SQL
 * mode it stretches to fill that space. When the leftover width falls below a scaled minimum, the
 * bar is hidden instead of squeezed. A mode listener revalidates and repaints so the new sizing
 * applies at once.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.topbar.TraceSearchPanel
import com.android.tools.sherlock.common.system.views.topbar.omnibox.OmniboxMode
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import javax.swing.JPanel

/**
 * A container panel that organizes the top trace control and search widgets.
 *
 * Uses a custom layout that places the reset dropdown on the left, sizes the search/SQL bar to the
 * remaining space, and hides the bar when too little panel width is available.
 */
internal class TraceControlsToolbar(
  state: PerfettoTraceState,
  flagHandler: FlagHandler,
  val searchBar: TraceSearchPanel,
  redraw: () -> Unit,
) : JPanel() {
  private val resetDropdown = TraceStateResetDropdown(state, flagHandler, redraw)

  init {
    isOpaque = false
    layout = ToolbarLayout()
    add(resetDropdown)
    add(searchBar)

    // Switching mode changes both the preferred width and the layout branch, so the panel must be
    // laid out again.
    searchBar.addModeChangeListener {
      revalidate()
      repaint()
    }
  }

  /**
   * Falls back to a scaled 32 px when the dropdown reports a preferred width of zero.
   */
  private val dropdownWidth: Int
    get() = if (resetDropdown.preferredSize.width > 0) {
      resetDropdown.preferredSize.width
    } else {
      JBUI.scale(DEFAULT_DROPDOWN_WIDTH)
    }

  private inner class ToolbarLayout : LayoutManager {
    override fun addLayoutComponent(name: String?, comp: Component?) {}
    override fun removeLayoutComponent(comp: Component?) {}

    override fun preferredLayoutSize(parent: Container): Dimension {
      val isSearch = searchBar.mode == OmniboxMode.Type.SEARCH
      val prefH = maxOf(resetDropdown.preferredSize.height, searchBar.preferredSize.height)
      val prefW = if (isSearch) {
        // At scale 1, a 32 px dropdown and a 300 px bar need 32 + 16 + 300 = 348 px in search mode
        // and 32 + 16 + 4 + 300 = 352 px in SQL mode, plus insets.
        dropdownWidth + JBUI.scale(SEARCH_LEFT_INSET_PX) + searchBar.preferredSize.width
      } else {
        dropdownWidth + JBUI.scale(SQL_LEFT_INSET_PX) + JBUI.scale(SQL_RIGHT_INSET_PX) + searchBar.preferredSize.width
      }
      val insets = parent.insets ?: JBUI.emptyInsets()
      return Dimension(prefW + insets.left + insets.right, prefH + insets.top + insets.bottom)
    }

    override fun minimumLayoutSize(parent: Container): Dimension {
      val prefH = preferredLayoutSize(parent).height
      val insets = parent.insets ?: JBUI.emptyInsets()
      // The minimum covers only the dropdown, so the panel may get less width than the bar needs;
      // layoutContainer then hides the bar.
      return Dimension(dropdownWidth + insets.left + insets.right, prefH)
    }

    override fun layoutContainer(parent: Container) {
      val insets = parent.insets ?: JBUI.emptyInsets()
      val w = parent.width - insets.left - insets.right
      val h = parent.height - insets.top - insets.bottom
      // A content area with no width or height leaves every child where it is.
      if (w <= 0 || h <= 0) return

      val originX = insets.left
      val originY = insets.top

      // 1. Dropdown (Fixed width, fixed height preferred)
      val resetPref = resetDropdown.preferredSize
      val resetW = dropdownWidth
      // A dropdown with zero preferred height takes the full height; otherwise it is centred
      // vertically.
      val resetH = kotlin.math.min(h, if (resetPref.height > 0) resetPref.height else h)
      val resetY = originY + (h - resetH) / 2
      resetDropdown.setBounds(originX, resetY, resetW, resetH)

      // 2. Search Bar (Variable width, preserve preferred height)
      val isSearch = searchBar.mode == OmniboxMode.Type.SEARCH
      if (isSearch) {
        val leftInset = JBUI.scale(SEARCH_LEFT_INSET_PX)
        val availableW = w - resetW - leftInset
        if (availableW < JBUI.scale(MIN_USABLE_SEARCH_WIDTH_PX)) {
          searchBar.isVisible = false
        } else {
          searchBar.isVisible = true
          val barW = kotlin.math.min(searchBar.preferredSize.width, availableW)
          // For example, w = 400 with a 32 px dropdown and a 16 px inset gives availableW = 352,
          // so a 200 px bar gets barX = originX + 48 + 76.
          val barX = originX + resetW + leftInset + (availableW - barW) / 2
          val barH = kotlin.math.min(h, searchBar.preferredSize.height)
          val barY = originY + (h - barH) / 2
          searchBar.setBounds(barX, barY, barW, barH)
        }
      } else {
        val leftInset = JBUI.scale(SQL_LEFT_INSET_PX)
        val rightInset = JBUI.scale(SQL_RIGHT_INSET_PX)
        val availableW = w - resetW - leftInset - rightInset
        if (availableW < JBUI.scale(MIN_USABLE_SEARCH_WIDTH_PX)) {
          searchBar.isVisible = false
        } else {
          searchBar.isVisible = true
          // SQL mode ignores the preferred width and fills everything between the two insets.
          val barX = originX + resetW + leftInset
          val barW = availableW
          val barH = kotlin.math.min(h, searchBar.preferredSize.height)
          val barY = originY + (h - barH) / 2
          searchBar.setBounds(barX, barY, barW, barH)
        }
      }
    }
  }

  companion object {
    const val MIN_USABLE_SEARCH_WIDTH_PX = 120
    const val DEFAULT_DROPDOWN_WIDTH = 32
    const val SEARCH_LEFT_INSET_PX = 16
    private const val SQL_LEFT_INSET_PX = 16
    private const val SQL_RIGHT_INSET_PX = 4
  }
}
