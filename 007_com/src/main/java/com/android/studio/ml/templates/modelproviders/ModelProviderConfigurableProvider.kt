/*
 * Offers the model providers settings page to the IDE only while the local-models flag is on;
 * otherwise no configurable is created.
 */
package com.android.studio.ml.templates.modelproviders

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider

class ModelProviderConfigurableProvider : ConfigurableProvider() {
  override fun createConfigurable(): Configurable? {
    return ModelProviderConfigurable()
  }

  override fun canCreateConfigurable(): Boolean {
    return StudioBotFlags.getInstance().isLocalModelsEnabled
  }
}
