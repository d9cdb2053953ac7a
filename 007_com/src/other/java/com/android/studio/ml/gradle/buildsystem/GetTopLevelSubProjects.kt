/*
 * Lists the main artifacts of the sub-projects that no other project consumes, as the text of a
 * JSON array. The handler takes no arguments. Within one read action it checks that the project is
 * Android, builds the module map keyed by Gradle path, and passes it with the project to
 * topLevelArtifacts, whose entries are joined into the response.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.readAction

/**
 * A tool for retrieving the top most artifacts.
 */
class GetTopLevelSubProjects : Tool<NoArgs> {

    companion object {
        // This tool's name
        const val NAME = "get_top_level_sub_projects"
    }

    override fun getName() = NAME

    override fun getDescription() = """Returns the main artifacts of the top level sub-projects

Top level sub-projects means that they are not consumed by other projects.
This includes apps and libraries with no consumers.

Returns a JSON array of objects containing the following information:
- subproject_path: the path of the Gradle sub-project containing the file
- variant_name: the name of the variant containing the file, 'null' for java projects
- artifact_type: the name of the artifact containing the file
Returns an empty array ([]) if no artifacts are found."""

    override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
        return Handler(context, args)
    }

    private class Handler(
        private val context: ToolContext,
        private val args: NoArgs
    ) : ToolHandler {

        override suspend fun handle(): Response {
            return readAction {
                val project = context.project
                val ps = ProjectSystemUtil.getProjectSystem(project)
                if (!ps.isAndroidProject) {
                    return@readAction errorNotAndroid()
                }

                val modulesByGradlePath = buildModulesMap(project)

                // An empty module map is reported as an error, so the [] result named in the
                // description is returned only when modules exist but topLevelArtifacts yields
                // nothing.
                if (modulesByGradlePath.isEmpty()) {
                    return@readAction errorNoModules()
                }

                val matchingArtifacts = topLevelArtifacts(project, modulesByGradlePath)
                // Entries are joined with a comma and newline inside brackets; when there are no
                // entries the string is just [].
                return@readAction Response(
                    matchingArtifacts
                        .joinToString(",\n", prefix = "[", postfix = "]")
                )
            }
        }
    }
}
