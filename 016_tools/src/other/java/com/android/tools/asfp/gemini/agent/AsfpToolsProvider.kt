/*
 * Registers the Soong agent tools with the plugin by pairing the build tool with the BUILD_PROJECT
 * tool set and the test tool with TEST_PROJECT.
 */
package com.android.tools.asfp.gemini.agent

import com.android.tools.asfp.gemini.agent.tools.SoongBuildTool
import com.android.tools.asfp.gemini.agent.tools.SoongTestTool
import com.google.aiplugin.agents.ToolSet
import com.google.aiplugin.agents.ToolSetId
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.toToolSet
import com.intellij.openapi.project.Project

class AsfpToolsProvider : ToolsProvider {

    /**
     * The project argument is not used, so the same two tool sets are returned whether or not a
     * project is given.
     */
    override fun getToolSets(project: Project?): List<ToolSet> = buildList {
        add(SoongBuildTool().toToolSet(ToolSetId.BUILD_PROJECT))
        add(SoongTestTool().toToolSet(ToolSetId.TEST_PROJECT))
    }

}
