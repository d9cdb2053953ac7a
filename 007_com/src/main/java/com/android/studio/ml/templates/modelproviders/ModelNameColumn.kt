/*
 * Text column that reads each model's name from its ModelDetails row and overrides no editing
 * methods.
 */
package com.android.studio.ml.templates.modelproviders

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.intellij.util.ui.ColumnInfo

class ModelNameColumn : ColumnInfo<ModelDetails, String>(SmlBundle.message("sml.studiobot.settings.modelProviders.modelinfo.models.name")) {
  override fun valueOf(item: ModelDetails): String {
    return item.name
  }
}
