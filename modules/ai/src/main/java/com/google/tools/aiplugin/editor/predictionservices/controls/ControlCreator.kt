package com.google.tools.aiplugin.editor.predictionservices.controls

import com.intellij.ui.SimpleListCellRenderer

/** Turns a prediction's changes into editor controls; [AggregationPolicy] is how many changes one control may hold. */
class ControlCreator {
  enum class AggregationPolicy {
    NO_AGGREGATION,
    FIRST_CONTROL_SEPARATE,
    MAXIMAL_AGGREGATION;

    private val presentableName: String
      get() = name.lowercase().replace('_', ' ').replaceFirstChar { it.titlecase() }

    companion object {
      val LIST_CELL_RENDERER: SimpleListCellRenderer<AggregationPolicy> =
        SimpleListCellRenderer.create("") { value: AggregationPolicy -> value.presentableName }
    }
  }
}
