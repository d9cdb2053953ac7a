// Stand-in for the IntelliJ Platform's com.intellij.ui.tabs.impl.JBTabsImpl: a row of tab buttons, the selected tab's
// side component beside them, and the selected tab's component below.
package com.intellij.ui.tabs.impl

import com.intellij.ui.tabs.JBTabs
import com.intellij.ui.tabs.JBTabsPresentation
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.tabs.UiDecorator
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.FlowLayout
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JToggleButton

class JBTabsImpl : JBTabs, JBTabsPresentation {
  private val tabs = mutableListOf<TabInfo>()
  private val buttons = mutableListOf<JToggleButton>()
  private val group = ButtonGroup()
  private val strip = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0))
  private val side = JPanel(BorderLayout()).apply { isOpaque = false }
  private val cards = JPanel(CardLayout())

  override val component: JComponent = JPanel(BorderLayout()).apply {
    add(JPanel(BorderLayout()).apply {
      add(strip, BorderLayout.WEST)
      add(side, BorderLayout.CENTER)
    }, BorderLayout.NORTH)
    add(cards, BorderLayout.CENTER)
  }

  override var selectedInfo: TabInfo? = null
    private set

  override val presentation: JBTabsPresentation
    get() = this

  override val tabCount: Int
    get() = tabs.size

  /**
   * The decorator is ignored in this stub, unlike the platform's JBTabsImpl, which decorates its
   * tabs with it.
   */
  override fun setUiDecorator(decorator: UiDecorator?): JBTabsPresentation = this

  override fun addTab(info: TabInfo): TabInfo {
    val index = tabs.size
    tabs += info
    val button = JToggleButton(info.text, info.icon).apply { addActionListener { select(info, true) } }
    buttons += button
    group.add(button)
    strip.add(button)
    cards.add(info.component, "tab$index")
    info.onChange = {
      button.text = info.text
      button.icon = info.icon
      if (selectedInfo === info) showSide(info)
    }
    if (selectedInfo == null) select(info, false)
    return info
  }

  override fun getTabAt(index: Int): TabInfo = tabs[index]

  /**
   * Always returns null in this stub, where the platform's select returns an ActionCallback.
   */
  override fun select(info: TabInfo, requestFocus: Boolean): Any? {
    val index = tabs.indexOf(info)
    if (index < 0) return null
    selectedInfo = info
    buttons[index].isSelected = true
    (cards.layout as CardLayout).show(cards, "tab$index")
    showSide(info)
    if (requestFocus) info.component.requestFocusInWindow()
    return null
  }

  private fun showSide(info: TabInfo) {
    side.removeAll()
    info.sideComponent?.let { side.add(it, BorderLayout.CENTER) }
    side.revalidate()
    side.repaint()
  }
}
