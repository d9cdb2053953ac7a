package com.google.tools.intellij.aiplugin.util

import com.google.api.services.cloudcode_pa.v1internal.model.ClientMetadata
import com.intellij.openapi.application.ApplicationInfo

/** What the plug-in tells the Cloud Code API about the IDE it runs in. */
object PluginInfoUtil {
  fun buildClientMetadata(): ClientMetadata =
    ClientMetadata()
      .setIdeName(ApplicationInfo.getInstance().versionName)
      .setIdeVersion(ApplicationInfo.getInstance().fullVersion)

  /** Whether the IDE is the Android IDE (its build's product code is "AI"). */
  fun isRunningInAndroidStudio(): Boolean = ApplicationInfo.getInstance().build.productCode == "AI"
}
