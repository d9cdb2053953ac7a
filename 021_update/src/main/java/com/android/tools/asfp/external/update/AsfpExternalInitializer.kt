/*
 * Replaces two application services with the custom resource URL provider and update strategy once
 * the application has initialized, so that later update checks use them.
 */
package com.android.tools.asfp.external.update

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.updateSettings.UpdateStrategyCustomization
import com.intellij.platform.ide.customization.ExternalProductResourceUrls

class AsfpExternalInitializer : ApplicationInitializedListener {
  override suspend fun execute() {
    // The cast is needed because the service-replacement method is defined on ComponentManagerEx,
    // not on the plain application interface.
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    app.replaceRegularServiceInstance(ExternalProductResourceUrls::class.java, AsfpExternalResourceUrls())
    app.replaceRegularServiceInstance(UpdateStrategyCustomization::class.java, AsfpExternalUpdateStrategyCustomization())
  }
}
