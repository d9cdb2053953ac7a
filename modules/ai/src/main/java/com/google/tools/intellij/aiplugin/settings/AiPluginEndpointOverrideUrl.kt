package com.google.tools.intellij.aiplugin.settings

import com.google.cloud.tools.intellij.service.ApiEndpoint

/** The servers the AI plug-in calls, each with the -D setting that points it elsewhere (e.g. a local stand-in). */
enum class AiPluginEndpointOverrideUrl(override val defaultRootUrl: String, override val overrideProperty: String) : ApiEndpoint {
  CLOUDCODE_PA("https://cloudcode-pa.googleapis.com/", "aiplugin.cloudcode.endpoint"),
}
