package com.android.tools.asfp.external.gemini.agent

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.external.gemini.agent.tools.SoongBuildTool
import com.android.tools.asfp.external.gemini.agent.tools.SoongTestTool
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

class AsfpExternalToolsProvider : AbstractToolsProvider() {

  /**
   * Binds the build and test tool sets to Soong tool classes; this runs once per provider
   * instance.
   */
  init {
    // Offered to external users; internal ones get AsfpToolsProvider's (one provider a set).
    register(ToolSetId.BUILD_PROJECT, SoongBuildTool::class) { !AsfpApplicationManager.getInstance().isInternal }
    register(ToolSetId.TEST_PROJECT, SoongTestTool::class) { !AsfpApplicationManager.getInstance().isInternal }
  }
}
