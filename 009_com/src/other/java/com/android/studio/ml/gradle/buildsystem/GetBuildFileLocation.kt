/*
 * Finds the build file of a Gradle subproject. Inside a read action and the sync check, the
 * handler scans each module that carries a Gradle facet and matches the module's linked
 * external-project id against subproject_path. The first match decides the result: the build
 * file's absolute path on success, or a no-build-file error if the Gradle module model has no
 * path. When nothing matches, a module-not-found error is returned.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.project.facet.gradle.GradleFacet
import com.android.tools.idea.gradle.project.model.getGradleModuleModel
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.facet.ProjectFacetManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager

/** Returns the location of the build file for the given sub-project. */
@ToolResult(description = """The path to the build file or an error if it the sub-project was not found.""")
@ToolDescription(
    summary = "Returns the location of the build file for the given sub-project",
    instructions =
        """The project path can be queried via tools like get_gradle_artifact_from_file.""",
    examples = [],
)
class GetBuildFileLocation : Tool<ProjectCoordinate>, GradleTool<ProjectCoordinate> {

    companion object {
        /** name of the tool. */
        const val NAME = "get_build_file_location"
    }

    /** Returns the name of the tool. */
    override fun getName(): String = NAME

    override fun getRunningDisplayText(args: ProjectCoordinate): String =
        "Finding build file for ${args.subproject_path}"

    override fun getCompletedDisplayText(args: ProjectCoordinate): String =
        "Found build file for ${args.subproject_path}"

    private class Handler(private val context: ToolContext, private val args: ProjectCoordinate) : ToolHandler {
        override suspend fun handle(): Response {
            return readAction {
                val project = context.project
                handleCheckingSyncState(project) {
                    // Only modules with a Gradle facet are considered, so a module without one can
                    // never match.
                    val facets =
                        ProjectFacetManager.getInstance(project).getFacets(GradleFacet.getFacetTypeId())
                    for (facet in facets) {
                        ProgressManager.checkCanceled() // Make read-actions more responsive.
                        val module: Module = facet.module
                        // This is an exact string comparison. The first facet whose linked project
                        // id equals subproject_path ends the loop either way, so later facets with
                        // the same id are never checked.
                        if (
                            ExternalSystemModulePropertyManager.getInstance(module)
                                .linkedProjectId == args.subproject_path
                        ) {
                            // A missing module model and a model without a build file path are
                            // both treated as no build file.
                            val buildFilePath =
                                getGradleModuleModel(module)
                                    ?.buildFilePath
                            if (buildFilePath != null) {
                                // The absolute path is returned, not a path relative to the
                                // project.
                                return@handleCheckingSyncState successResponse(
                                    buildFilePath.absolutePath
                                )
                            }
                            return@handleCheckingSyncState errorNoBuildFile(args.subproject_path)
                        }
                    }
                    // Reached only after every facet was checked without a matching project id,
                    // which includes the case where there are no Gradle facets.
                    return@handleCheckingSyncState errorModuleNotFound(args.subproject_path)
                }
            }
        }
    }

    override fun getIcon() = super<GradleTool>.getIcon()

    override fun createHandler(context: ToolContext, args: ProjectCoordinate): ToolHandler =
        Handler(context, args)
}
