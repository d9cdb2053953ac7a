package com.android.studio.ml.templates.modelproviders.providerinfo

import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.intellij.ui.dsl.builder.Panel

/**
 * A provider type's part of the model providers page's details panel: its rows ([setupUi]), shown for the selected
 * provider of [supportedProviderType] and filled from it on each selection ([update]).
 */
abstract class ModelProviderInfoConfiguration(val supportedProviderType: ProviderType) {
  abstract fun setupUi(builder: Panel)

  abstract fun update()

  fun canHandleProviderType(providerType: ProviderType?): Boolean = providerType == supportedProviderType
}
