/*
 * Checkbox column that shows each model's enabled flag and writes any toggle straight into that
 * ModelDetails row object.
 */
package com.android.studio.ml.templates.modelproviders

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.templates.modelproviders.data.ModelDetails

class ModelEnabledColumn : BooleanColumn(SmlBundle.message("sml.studiobot.settings.modelProviders.modelinfo.models.enabled")) {
  override fun valueOf(item: ModelDetails): Boolean {
    return item.enabled
  }

  override fun setValue(item: ModelDetails, value: Boolean) {
    item.enabled = value
  }

  /**
   * Every row's checkbox can be toggled, whatever its other values.
   */
  override fun isCellEditable(item: ModelDetails): Boolean {
    return true
  }
}
