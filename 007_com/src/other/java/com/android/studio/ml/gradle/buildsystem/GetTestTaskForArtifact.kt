/*
 * Resolves the Gradle task that runs the tests of one artifact, given its sub-project path,
 * variant name and artifact type, and returns the task path in a Response. The handler works
 * inside one read action. It checks that the project is Android, builds a map of modules keyed by
 * Gradle path, finds the requested sub-project, then branches on whether its root module has a
 * GradleAndroidModel. Android modules take the task from the variant's artifacts, and other
 * modules accept only a plain test artifact. Every failure comes back as an error Response, not an
 * exception.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.model.IdeArtifactName
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.readAction
import java.util.Locale

/**
 * A tool for getting the test task for the given artifact
 */
class GetTestTaskForArtifact : Tool<ArtifactCoordinate> {
    companion object {
        // This tool's name
        const val NAME = "get_test_task_for_artifact"
    }

    override fun getName() = NAME

    override fun getDescription() =
        """Returns the name of the task to run a test for the given artifact.
            |
            |Use this to know how to run the tests on an artifact.
            |If you need to find this artifact, you can use get_unit_test_for_artifact from the
            |main artifact.
            |This must be called on test artifact type only.
            |
            |The inputs of the tool are
            |- subproject_path: the path of the sub-project
            |- variant_name: the name of the variant
            |- artifact_type: the type of the artifact
            |
            |The input should not be inferred from path and other data. It should be based on
            |returned values of get_gradle_artifact_from_file
            |
            |Returns: a task name to run tests in Gradle
        """.trimMargin()


    override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler {
        return Handler(context, args)
    }

    private class Handler(private val context: ToolContext, private val args: ArtifactCoordinate) : ToolHandler {

        override suspend fun handle(): Response {
            // Each early exit uses return@readAction, so the error Response becomes the result of
            // the read action instead of returning from handle directly.
            return readAction {
                val project = context.project
                val ps = ProjectSystemUtil.getProjectSystem(project)
                if (!ps.isAndroidProject) {
                    return@readAction errorNotAndroid()
                }

                val modulesByGradlePath = buildModulesMap(project)
                if (modulesByGradlePath.isEmpty()) {
                    return@readAction errorNoModules()
                }

                val projectData = modulesByGradlePath[args.subproject_path] ?: return@readAction errorModuleNotFound(
                    args.subproject_path
                )

                // Only the sub-project's root module is checked for an Android model; when it has
                // none, the artifact is handled with the non-Android main/test names.
                val gradleModel = GradleAndroidModel.get(projectData.rootModule.module)
                return@readAction if (gradleModel != null) {
                    handleAndroidModule(gradleModel)
                } else {
                    tryHandleAsNonAndroidModule(projectData)
                }
            }
        }

        private fun handleAndroidModule(gradleModel: GradleAndroidModel): Response {
            // Variants are matched by exact name and the first match is used; no match gives a
            // variant-not-found error before the artifact type is read.
            val variant = gradleModel.variants.firstOrNull { it.name == args.variant_name }
                ?: return errorVariantNotFound(args.subproject_path, args.variant_name)

            // Android artifact types end in _artifact. Main and test-fixtures artifacts are
            // refused as having no test task. Any other string is reported as not found, including
            // the plain main and test names used for non-Android modules.
            return when (args.artifact_type) {
                "main_artifact" -> errorCannotRunTestOnArtifactType("main_artifact")
                "android_test_artifact" -> {
                    // singleOrNull yields null both when the variant has no android test artifact
                    // and when it has more than one, so either case is reported as not found.
                    val androidTestArtifact = variant.deviceTestArtifacts.singleOrNull { it.name == IdeArtifactName.ANDROID_TEST }
                    if (androidTestArtifact == null) {
                        errorArtifactTypeNotFoundForVariant("android_test_artifact", args.variant_name)
                    } else {
                        // The task name comes from the artifact's test options; it is null when
                        // there are no options or no instrumented task name, which leads to the
                        // missing-data response below.
                        val testTaskName = androidTestArtifact.testOptions?.instrumentedTestTaskName
                        if (testTaskName != null) {
                            Response(fullTaskPath(args.subproject_path, testTaskName))
                        } else {
                            // The artifact exists but its instrumented test task is missing
                            Response(
                                null,
                                "Missing test data for ${args.variant_name}",
                                Response.ToolExecutionStatus.GRADLE_ERR_MISSING_DATA
                            )
                        }
                    }
                }

                "unit_test_artifact" -> {
                    val unitTestArtifact = variant.hostTestArtifacts.singleOrNull { it.name == IdeArtifactName.UNIT_TEST }
                    if (unitTestArtifact == null) {
                        errorArtifactTypeNotFoundForVariant("unit_test_artifact", args.variant_name)
                    } else {
                        // The unit test task name is built here, not read from the model. A
                        // variant named freeDebug becomes testFreeDebugUnitTest, and a first
                        // letter that is already upper case is kept as it is.
                        val testTaskName = "test" + variant.name.replaceFirstChar {
                            if (it.isLowerCase()) it.titlecase(
                                Locale.getDefault()
                            ) else it.toString()
                        } + "UnitTest"
                        Response(fullTaskPath(args.subproject_path, testTaskName))
                    }
                }

                "test_fixtures_artifact" -> errorCannotRunTestOnArtifactType("test_fixtures_artifact")
                else -> {
                    errorArtifactTypeNotFoundInProject(args.artifact_type, args.subproject_path)
                }
            }
        }


        /**
         * Non-Android modules use the names main and test rather than the _artifact forms; the
         * variant name is not used, and a test artifact maps to the sub-project's test task.
         */
        private fun tryHandleAsNonAndroidModule(projectData: ProjectData): Response {
            return when (args.artifact_type) {
                "main" -> errorCannotRunTestOnArtifactType("main")
                "test" -> Response(fullTaskPath(args.subproject_path, "test"))
                else -> errorArtifactTypeNotFoundInProject(args.artifact_type, args.subproject_path)
            }
        }
    }
}
