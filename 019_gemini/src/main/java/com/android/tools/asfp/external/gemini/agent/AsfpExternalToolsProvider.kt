/*
 * Maps the build and test tool-set ids to the Soong build and test tool classes.
 */
package com.android.tools.asfp.external.gemini.agent

import com.android.tools.asfp.external.gemini.agent.tools.SoongBuildTool
import com.android.tools.asfp.external.gemini.agent.tools.SoongTestTool
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

class AsfpExternalToolsProvider : AbstractToolsProvider() {

  /**
   * Both mappings are made once, when the provider is constructed.
   */
  init {
    register(ToolSetId.BUILD_PROJECT, SoongBuildTool::class)
    register(ToolSetId.TEST_PROJECT, SoongTestTool::class)
  }
}
