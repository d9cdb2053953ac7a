package com.android.altlang.dap.runkit.cards

import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel

/** Reads and writes cards and command phases in a launch template. */
object DapCardResolver {
  /** The command lines of the phase [key] of [template]. */
  fun phaseList(template: Map<String, Any?>, key: String): List<String> =
    (template[key] as? List<*>).orEmpty().map { it.toString() }

  /** Sets the phase [key] to [lines] (removing it when empty), told to the model's listeners as coming from [source]. */
  fun writePhaseList(model: DapLaunchTemplateModel, key: String, lines: List<String>, source: Any?) =
    model.setEntry(key, lines.takeIf { it.isNotEmpty() }, source)

  fun isChecked(template: Map<String, Any?>, card: DapCardDescriptor): Boolean = when (card) {
    is DapPropertyCard -> template[card.key] == card.checkedValue
    is DapCommandCard -> card.command in phaseList(template, card.phaseKey)
  }

  fun setChecked(model: DapLaunchTemplateModel, card: DapCardDescriptor, checked: Boolean, source: Any?) {
    when (card) {
      is DapPropertyCard -> model.setEntry(card.key, if (checked) card.checkedValue else null, source)
      is DapCommandCard -> {
        val lines = phaseList(model.template(), card.phaseKey).filter { it != card.command }
        writePhaseList(model, card.phaseKey, if (checked) lines + card.command else lines, source)
      }
    }
  }
}
