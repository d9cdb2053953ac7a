// Stand-in for the IntelliJ Platform's com.intellij.util.ui.UIUtil: Swing helpers.
package com.intellij.util.ui

import javax.swing.SwingUtilities

object UIUtil {
  /** Lines up the label columns of [panels] with the widest label. */
  @JvmStatic
  fun mergeComponentsWithAnchor(panels: Collection<com.intellij.ui.PanelWithAnchor>, visibleOnly: Boolean) {
    panels.forEach { it.anchor = null }
    val shown = panels.filter { !visibleOnly || (it as? java.awt.Component)?.isVisible != false }
    val widest = shown.mapNotNull { (it as? com.intellij.openapi.ui.LabeledComponent<*>)?.label }.maxByOrNull { it.preferredSize.width }
    shown.forEach { it.anchor = widest }
  }

  fun getLabelFont(): java.awt.Font = javax.swing.UIManager.getFont("Label.font") ?: java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 13)

  fun getLabelForeground(): java.awt.Color = javax.swing.UIManager.getColor("Label.foreground") ?: java.awt.Color.BLACK

  fun getPanelBackground(): java.awt.Color = javax.swing.UIManager.getColor("Panel.background") ?: java.awt.Color.WHITE

  fun getLabelDisabledForeground(): java.awt.Color =
    javax.swing.UIManager.getColor("Label.disabledForeground") ?: java.awt.Color.GRAY

  /** [parent] itself or the first of its descendants that is a [type]. */
  @JvmStatic
  fun <T : javax.swing.JComponent> findComponentOfType(parent: javax.swing.JComponent?, type: Class<T>): T? {
    parent ?: return null
    if (type.isInstance(parent)) return type.cast(parent)
    return parent.components.firstNotNullOfOrNull { (it as? javax.swing.JComponent)?.let { child -> findComponentOfType(child, type) } }
  }

  /** The text colour of a selected tree row. */
  @JvmStatic
  fun getTreeSelectionForeground(focused: Boolean): java.awt.Color =
    javax.swing.UIManager.getColor("Tree.selectionForeground") ?: java.awt.Color.WHITE

  /** The background of a selected list row. */
  @JvmStatic
  fun getListSelectionBackground(focused: Boolean): java.awt.Color =
    javax.swing.UIManager.getColor("List.selectionBackground") ?: java.awt.Color(0x2F65CA)

  /** The colour of secondary, explanatory text. */
  @JvmStatic
  fun getContextHelpForeground(): java.awt.Color = java.awt.Color(0x787878)

  /** Runs [runnable] now on the event dispatch thread, else later on it. */
  @JvmStatic
  /** Whether [component] is on screen. */
  fun isShowing(component: java.awt.Component): Boolean = component.isShowing

  fun invokeLaterIfNeeded(runnable: Runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)
  }
}
