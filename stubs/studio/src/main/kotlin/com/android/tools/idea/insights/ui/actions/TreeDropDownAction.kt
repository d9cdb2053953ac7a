// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.ui.actions.TreeDropDownAction: a drop-down
// of check boxes, one for each value of the selection with its count; ticking hands the ticked values to [onSelected].
package com.android.tools.idea.insights.ui.actions

import com.android.tools.idea.insights.MultiSelection
import com.android.tools.idea.insights.model.common.GroupAware
import com.android.tools.idea.insights.model.common.WithCount
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.Component
import javax.swing.JCheckBoxMenuItem
import javax.swing.JPopupMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class TreeDropDownAction<T, U : GroupAware<U>>(
  name: String,
  private val flow: StateFlow<MultiSelection<WithCount<T>>>,
  scope: CoroutineScope,
  private val enabledFlow: StateFlow<Boolean>,
  private val title: String,
  private val getDisplayTitle: (T) -> String,
  private val getToolTip: (T) -> String,
  private val onSelected: (Set<T>) -> Unit,
) : AnAction(name) {
  /** The values ticked now. */
  fun selectedValues(): Set<T> = flow.value.let { s -> if (s.allSelected()) s.items.map { it.value }.toSet() else s.selected.map { it.value }.toSet() }

  fun showMenu(anchor: Component) {
    if (!enabledFlow.value) return
    val menu = JPopupMenu(title)
    val ticked = selectedValues().toMutableSet()
    // The values are listed flat, one check box each, with no grouping by U's groupingKey, unlike
    // the IDE's drop-down, which shows them as a tree of groups.
    for (item in flow.value.items) {
      menu.add(JCheckBoxMenuItem("${getDisplayTitle(item.value)} (${item.count})", item.value in ticked).apply {
        toolTipText = getToolTip(item.value)
        addActionListener {
          if (isSelected) ticked += item.value else ticked -= item.value
          onSelected(ticked.toSet())
        }
      })
    }
    menu.show(anchor, 0, anchor.height)
  }

  override fun actionPerformed(e: AnActionEvent) {}
}
