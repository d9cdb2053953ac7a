/*
 * Maps a main artifact's coordinate to its unit test artifact and returns that artifact's
 * description, built by artifactToJson. A coordinate that already names a unit test artifact is
 * echoed back at once. Otherwise, in one read action, the handler scans the project's holder and
 * source-set modules. Modules with an Android Gradle model go to the Android matcher and the rest
 * go to the non-Android one. A matcher returns null for a module outside the requested
 * sub-project, so the first non-null Response, success or error, ends the scan.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.projectsystem.CommonTestType
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.gradle.isHolderModule
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager

/**
 * A tool for getting the unit test from the main artifact
 */
class GetUnitTestForArtifact : Tool<ArtifactCoordinate> {
    companion object {
        // This tool's name
        const val NAME = "get_unit_test_for_artifact"
    }

    override fun getName() = NAME

    override fun getDescription() =
        """Returns the test artifact for a given main artifact.
            |
            |The inputs of the tool are
            |- subproject_path: the path of the sub-project
            |- variant_name: the name of the variant
            |- artifact_type: the type of the artifact
            |
            |The input should not be inferred from path and other data. It should be based on
            |returned values of get_gradle_artifact_from_file
            |
            |Returns: the test artifact information if it exists
        """.trimMargin()


    override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler {
        return Handler(context, args)
    }

    private class Handler(private val context: ToolContext, private val args: ArtifactCoordinate) : ToolHandler {

        override suspend fun handle(): Response {

            // This shortcut runs before the Android check and reads no project data, so the path
            // and variant come back without being validated.
            if (args.artifact_type == "unit_test_artifact") {
                return Response(artifactToJson(args.subproject_path, args.variant_name, "unit_test_artifact"))
            }

            return readAction {
                val project = context.project
                val ps = ProjectSystemUtil.getProjectSystem(project)
                if (!ps.isAndroidProject) {
                    return@readAction errorNotAndroid()
                }

                // TODO optimise this
                val moduleManager = ModuleManager.getInstance(project)
                // This lists every module of the project before the filter below narrows it, so an
                // empty array means the project has no modules at all.
                val modules = moduleManager.modules

                if (modules.isEmpty()) {
                    return@readAction errorNoModules()
                }


                // Holder modules and source-set modules are inspected; the first non-null result
                // ends the scan, and checkCanceled lets a long scan be cancelled.
                modules
                    .filter {
                        it.isHolderModule() ||
                            ExternalSystemModulePropertyManager.getInstance(it).getExternalModuleType() == "sourceSet"
                    }
                    .forEach { module ->
                        ProgressManager.checkCanceled()
                        // A module with an Android Gradle model goes to the Android matcher; any
                        // other filtered module goes to the source-set matcher, which returns null
                        // for holder modules.
                        val gradleModel = GradleAndroidModel.get(module)
                        val result = if (gradleModel != null) {
                            tryHandleAndroidModule(gradleModel)
                        } else {
                            tryHandleNonAndroidModule(module)
                        }

                        if (result != null) {
                            return@readAction result
                        }
                    }

                // Reached only when no inspected module matched the requested sub-project path.
                return@readAction errorModuleNotFound(args.subproject_path)
            }
        }

        /**
         * Returns null only when the model's project path differs from the request. Once the path
         * matches, a missing variant or unit test source ends the whole scan with an error instead
         * of trying later modules.
         */
        private fun tryHandleAndroidModule(gradleModel: GradleAndroidModel): Response? {
            val projectCoordinates = gradleModel.androidProject.projectPath
            if (projectCoordinates.projectPath != args.subproject_path) {
                return null
            }

            val variant = gradleModel.variants.firstOrNull { it.name == args.variant_name }
                ?: return errorVariantNotFound(args.subproject_path, args.variant_name)

            // The unit test artifact counts as present when the model has a unit test host source
            // provider; the variant found above only supplies the name in the result.
            return if (gradleModel.hostTestSourceProviders[CommonTestType.HostTest.UNIT_TEST] != null) {
                Response(artifactToJson(projectCoordinates.projectPath, variant.name, "unit_test_artifact"))
            } else {
                errorNoUnitTestArtifact(args.subproject_path)
            }
        }

        private fun tryHandleNonAndroidModule(module: Module): Response? {
            val externalModulePropertyManager = ExternalSystemModulePropertyManager.getInstance(module)
            val externalModuleType = externalModulePropertyManager.getExternalModuleType()
            if (externalModuleType != "sourceSet") {
                return null
            }

            // When the module's linked project path equals the root project path, the project name
            // is removed from the front of the linked ID, so for a project named Foo the ID
            // Foo:test becomes :test. Otherwise the ID is compared unchanged.
            val linkedProjectId = externalModulePropertyManager.getLinkedProjectId()
                ?.let { linkedProjectId ->
                    val rootProjectPath = externalModulePropertyManager.getRootProjectPath()
                    if (rootProjectPath == externalModulePropertyManager.getLinkedProjectPath()) {
                        linkedProjectId.removePrefix(context.project.name)
                    } else {
                        linkedProjectId
                    }
                }
            val suffix = "test"
            // The root sub-project : gives :test and :lib gives :lib:test, so no doubled colon is
            // formed.
            val targetPath = if (args.subproject_path == ":") ":$suffix" else "${args.subproject_path}:$suffix"

            // A module with no linked ID yields null here, which never equals the target path.
            if (linkedProjectId != targetPath) {
                return null
            }

            // The type test is the name that GetTestTaskForArtifact accepts for non-Android
            // modules, so this result can be passed to it directly.
            return Response(
                artifactToJson(
                    projectPath = args.subproject_path,
                    variantName = args.variant_name,
                    artifactType = "test"
                )
            )
        }
    }
}
