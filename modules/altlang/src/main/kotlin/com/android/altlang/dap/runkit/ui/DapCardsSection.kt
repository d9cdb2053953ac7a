package com.android.altlang.dap.runkit.ui

import com.android.altlang.dap.runkit.cards.DapCardContext
import com.android.altlang.dap.runkit.cards.DapCardProvider
import com.android.altlang.dap.runkit.cards.DapCardResolver
import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel
import com.intellij.openapi.Disposable
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The cards the registered providers offer for the editor's context, one check box each under its category,
 * following the model. While the Launch JSON text is invalid ([isTextValid] false), the cards are disabled.
 */
class DapCardsSection(
  private val model: DapLaunchTemplateModel,
  private val context: () -> DapCardContext,
  private val isTextValid: () -> Boolean,
) : JPanel(), Disposable {
  private val modelListener: (Any) -> Unit = { source -> if (source !== this) refresh() }

  /** The check box of each card shown, by card id. */
  val checkBoxes = LinkedHashMap<String, JCheckBox>()

  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    model.addListener(modelListener)
    refresh()
  }

  /** Rebuilds the cards for the current context and template. */
  fun refresh() {
    removeAll()
    checkBoxes.clear()
    val context = context()
    val set = DapCardProvider.merged(context)
    border = BorderFactory.createTitledBorder(set?.optionsGroupTitle ?: "Options")
    val template = model.template()
    val cards = set?.cards.orEmpty().filter { context.requestKind in it.kinds }
    for ((category, inCategory) in cards.groupBy { it.category }) {
      add(JLabel(category.title, category.icon, JLabel.LEADING))
      for (card in inCategory) {
        val box = JCheckBox(card.title, DapCardResolver.isChecked(template, card)).apply {
          toolTipText = card.description
          isEnabled = isTextValid()
          addActionListener { DapCardResolver.setChecked(this@DapCardsSection.model, card, isSelected, this@DapCardsSection) }
        }
        checkBoxes[card.id] = box
        add(box)
      }
    }
    revalidate()
    repaint()
  }

  override fun dispose() = model.removeListener(modelListener)
}
