package com.android.tools.asfp.gemini.agent

import com.android.tools.asfp.gemini.agent.tools.SoongBuildTool
import com.android.tools.asfp.gemini.agent.tools.SoongTestTool
import com.google.aiplugin.agents.ToolSetId
import com.google.aiplugin.agents.tools.AbstractToolsProvider

/** Provides the Soong build and test tools for the Gemini agent. */
class AsfpToolsProvider : AbstractToolsProvider() {
    /**
     * Binds the build and test tool sets to the Soong implementations, one tool class per set.
     */
    init {
        register(ToolSetId.BUILD_PROJECT, SoongBuildTool::class)
        register(ToolSetId.TEST_PROJECT, SoongTestTool::class)
    }
}
