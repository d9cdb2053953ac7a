/*
 * Given a sub-project's Gradle path, finds the module linked to that path and returns the absolute
 * path of its build file. Each call gets its own Handler, which holds the tool context and the
 * arguments. The handler runs inside a read action and checks first that the project is an Android
 * project. It then walks the project's Gradle facets and compares each facet module's linked
 * project id with the requested path. The first facet whose id matches decides the result: either
 * its build file path or a no-build-file error.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.project.facet.gradle.GradleFacet
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.facet.ProjectFacetManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.progress.ProgressManager

class GetBuildFileLocation() :
    Tool<ProjectCoordinate> {
    companion object {
        const val NAME = "get_build_file_location"
    }

    override fun getName() = NAME

    override fun getDescription(): String {
        return """
 Returns the location of the build file for the given sub-project

 The inputs of the tool are
 - subproject_path: the path of the sub-project

the project path can be queried via tools like get_gradle_artifact_from_file

 Returns: the path to the build file or an error if it the sub-project was not found.""".trimMargin()
    }

    override fun createHandler(context: ToolContext, args: ProjectCoordinate): ToolHandler =
        Handler(context, args)

    private class Handler(
        private val context: ToolContext,
        private val args: ProjectCoordinate
    ) : ToolHandler {

        // Every early result leaves the lambda with return@readAction, because a bare return is
        // not allowed inside the read action.
        override suspend fun handle(): Response = readAction {
            val project = context.project
            val projectSystem = ProjectSystemUtil.getProjectSystem(project)
            if (!projectSystem.isAndroidProject()) {
                return@readAction errorNotAndroid()
            }

            // Only modules that carry a Gradle facet are searched, and a module with no linked
            // project id is skipped with continue.
            for (facet in ProjectFacetManager.getInstance(project).getFacets(GradleFacet.getFacetTypeId())) {
                // Lets a cancelled request stop the loop between facets.
                ProgressManager.checkCanceled()
                val androidFacet = facet.module
                val propertyManager = ExternalSystemModulePropertyManager.getInstance(androidFacet)
                val moduleGradlePath =
                    propertyManager.getLinkedProjectId() ?: continue
                // The match is an exact string comparison, so ":app" does not match "app".
                if (moduleGradlePath == args.subproject_path) {
                    val filePath =
                        GradleFacet.getInstance(androidFacet)?.gradleModuleModel?.buildFilePath?.absolutePath
                    if (filePath != null) {
                        return@readAction Response(filePath)
                    } else {
                        return@readAction errorNoBuildFile(args.subproject_path)
                    }

                }
            }
            // Reached only when no facet module's linked id equals the requested path.
            errorModuleNotFound(args.subproject_path)
        }
    }
}
