package com.android.tools.altlang.attach

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

/** A [JButton] with a dropdown to choose which service should be used to attach the debugger. */
class AttachSplitButton(
  private val defaultText: String,
  icon: Icon? = null,
  private val onAction: (serviceName: String) -> Unit,
) : JButton(defaultText) {

  private var candidates = emptyList<String>()
  private var selectedCandidate: String? = null
  private val arrowWidth = 20
  /**
   * Captured once, so repeated setCandidates calls add arrowWidth to the original margin and not
   * to an already widened one.
   */
  private val originalRightMargin = margin.right

  init {
    if (icon != null) {
      this.icon = icon
    }

    addMouseListener(
      object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
          // Only the rightmost arrowWidth pixels open the popup, and only when there is something
          // to choose; with one or no candidate the whole button runs the action.
          if (candidates.size > 1 && e.x > (width - arrowWidth)) {
            showPopup()
          } else {
            // With nothing selected and no candidates, the action gets defaultText as the service
            // name.
            onAction(selectedCandidate ?: candidates.firstOrNull() ?: defaultText)
          }
        }
      }
    )
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)

    if (candidates.size > 1) {
      val g2 = g as Graphics2D
      g2.color = JBColor.GRAY
      g2.drawLine(width - arrowWidth, 5, width - arrowWidth, height - 5)

      g2.color = foreground
      val x = width - (arrowWidth / 2)
      val y = height / 2
      // Downward triangle 8 px wide and 4 px tall, centred in the arrow strip; with width 120 it
      // spans x 106..114.
      g2.fillPolygon(intArrayOf(x - 4, x + 4, x), intArrayOf(y - 2, y - 2, y + 2), 3)
    }
  }

  /**
   * Updates the available attach candidates and the currently selected one.
   *
   * <p>The right margin of this button is widened to leave space for the dropdown arrow.
   *
   * @param newCandidates The list of available services (e.g., ["CDB", "LLDB"]).
   * @param selected The service that should be highlighted/selected by default.
   */
  fun setCandidates(newCandidates: List<String>, selected: String?) {
    candidates = newCandidates
    selectedCandidate = selected

    text = defaultText
    val name = selectedCandidate ?: candidates.firstOrNull() ?: ""
    toolTipText = if (name.isNotEmpty()) "Attach with $name" else defaultText

    margin =
      JBUI.insets(margin.top, margin.left, margin.bottom, originalRightMargin + arrowWidth)

    // The button is never narrower than 100 px, even for short labels.
    val minW = 100
    minimumSize = Dimension(minW, preferredSize.height)
    preferredSize = Dimension(Math.max(preferredSize.width, minW), preferredSize.height)

    revalidate()
    repaint()
  }

  private fun showPopup() {
    val popup = JPopupMenu()
    for (candidate in candidates) {
      val item = JMenuItem(candidate)
      item.addActionListener {
        // Kept, so later clicks on the main area reuse the popup choice.
        selectedCandidate = candidate
        toolTipText = "Attach with $candidate"
        onAction(candidate)
      }
      popup.add(item)
    }
    popup.show(this, 0, height)
  }
}
