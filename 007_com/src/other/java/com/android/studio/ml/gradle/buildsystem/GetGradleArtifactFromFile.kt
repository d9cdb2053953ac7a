/*
 * Given an absolute file path, reports which Gradle sub-projects and artifacts have that file
 * among their sources, as a JSON array. The file's existence is checked first, and all
 * project-model reads then happen inside one read action. The first pass covers modules that are
 * both linked Android modules and holder modules. For each one it tests the selected variant's
 * main, unit test, android test and test fixtures source providers, and returns as soon as one
 * module matches. Each module visited is removed from a mutable copy of the buildModulesMap
 * result. The second pass searches only the remaining entries, looking through the source roots of
 * their source-set modules.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.model.IdeProjectPath
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.projectsystem.CommonTestType
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.gradle.isHolderModule
import com.android.tools.idea.projectsystem.gradle.isLinkedAndroidModule
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager

import java.io.File

import org.jetbrains.kotlin.idea.util.getSourceRoots

/**
 * Natural language tool/command that queries for the Gradle artifact and Project
 * for a specific file.
 */
class GetGradleArtifactFromFile() :
    Tool<AbsolutePath> {
    companion object {
        const val NAME = "get_gradle_artifact_from_file"
    }

    override fun getName() = NAME
    /**
     * Unlike the other tool, this text is returned as it stands, without trimMargin.
     */
    override fun getDescription() =
        """Returns the artifacts that contains the provided file in their sources

The result can be one or more artifacts for a single sub-project since variants
of a single sub-project can share source folders.

Returns a JSON array of objects containing the following information:
- subproject_path: the path of the Gradle sub-project containing the file
- variant_name: the name of the variant containing the file. This is optional and can be null
- artifact_type: the name of the artifact containing the file
- sources: the type of source folder that contains the file. it could be java, kotlin, android resources, android assets, etc...
Returns an empty array ([]) if no artifacts are found."""

    override fun createHandler(context: ToolContext, args: AbsolutePath): ToolHandler {
        return Handler(context, args)
    }

    private class Handler(
        private val context: ToolContext,
        private val args: AbsolutePath,
    ) : ToolHandler {
        override suspend fun handle(): Response {
            // The existence check runs before the read action is taken, so a missing file returns
            // ERR_FILE_NOT_FOUND without touching the project model.
            val file = File(args.absolutePath)
            if (!file.exists()) {
                return Response(
                    errorMessage = "File does not exist",
                    status = Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND
                )
            }
            // let's find the first module which has it and return
            return readAction {
                // let's find the first module which has it and return
                val project = context.project
                val projectSystem = ProjectSystemUtil.getProjectSystem(project)
                if (!projectSystem.isAndroidProject()) {
                    return@readAction errorNotAndroid()
                }
                val modules = ModuleManager.getInstance(project).modules
                if (modules.isEmpty()) {
                    return@readAction errorNoModules()
                }
                // if we need to go over all modules then worst case
                // let's look at model then file model so we can get the artifact information
                // we don't need to traverse project graph because if you're including a file of different
                // subproject then it's contained in a different artifact in the first case.
                // It doesn't matter if the file is a sub-folder as it's subject to the parent artifact
                val moduleMap = buildModulesMap(project).toMutableMap()

                val models =
                    modules.filter { it.isLinkedAndroidModule() && it.isHolderModule() }
                for (module in models) {
                    ProgressManager.checkCanceled()

                    val propertyManager = ExternalSystemModulePropertyManager.getInstance(module)
                    val moduleGradlePath =
                        propertyManager.getLinkedProjectId()
                    // The module is removed before its Android model is looked up, so a module
                    // without a GradleAndroidModel is skipped by both passes.
                    moduleMap.remove(moduleGradlePath)
                    ProgressManager.checkCanceled()
                    val androidModel =
                        GradleAndroidModel.get(module) ?: continue
                    val projectCoordinates: IdeProjectPath =
                        androidModel.androidProject.projectPath
                    // Only the currently selected variant's source providers are tested, so every
                    // entry from this pass carries this variant name.
                    val syncedVariantName = androidModel.selectedVariant.name
                    // Each artifact kind adds at most one entry, because checkForFile stops at its
                    // first matching provider; one module therefore yields at most four entries.
                    val matchingArtifacts = arrayListOf<String>()
                    val activeSets = androidModel.activeSourceProviders

                    checkForFile(activeSets, file) { artifactSourceDir ->
                        matchingArtifacts.add(
                            artifactWithSourceDirToJson(
                                projectCoordinates.projectPath,
                                syncedVariantName,
                                ARTIFACT_MAIN,
                                artifactSourceDir
                            )
                        )
                    }

                    // A missing unit-test entry in the map skips this check; the android-test
                    // lookup below follows the same rule.
                    androidModel.hostTestSourceProviders[CommonTestType.HostTest.UNIT_TEST]?.let {
                        checkForFile(it, file) { artifactSourceDir ->
                            matchingArtifacts.add(
                                artifactWithSourceDirToJson(
                                    projectCoordinates.projectPath,
                                    syncedVariantName,
                                    ARTIFACT_UNIT_TEST,
                                    artifactSourceDir
                                )
                            )
                        }
                    }

                    androidModel.deviceTestSourceProviders[CommonTestType.DeviceTest.ANDROID_TEST]?.let {
                        checkForFile(it, file) { artifactSourceDir ->
                            matchingArtifacts.add(
                                artifactWithSourceDirToJson(
                                    projectCoordinates.projectPath,
                                    syncedVariantName,
                                    ARTIFACT_ANDROID_TEST,
                                    artifactSourceDir
                                )
                            )
                        }
                    }

                    // The test fixtures list is passed as it is, since checkForFile returns at
                    // once when given null.
                    checkForFile(androidModel.testFixturesSourceProviders, file) { artifactSourceDir ->
                        matchingArtifacts.add(
                            artifactWithSourceDirToJson(
                                projectCoordinates.projectPath,
                                syncedVariantName,
                                ARTIFACT_TEST_FIXTURES,
                                artifactSourceDir
                            )
                        )
                    }

                    // The first module with any match ends the search, and later modules are not
                    // examined.
                    if (matchingArtifacts.isNotEmpty()) {
                        // Two matches produce "[{...},\n{...}]"; a file found only in
                        // src/main/java produces a one-element array.
                        return@readAction Response(matchingArtifacts.joinToString(",\n", "[", "]"))
                    }

                }

                // let's see if it's part of a source set module of the modules not yet checked
                // (Java defined modules for example)
                for ((modulePath, data) in moduleMap) {
                    // The first source root that contains the file answers for the whole search.
                    // The variant is null, and sources is the root's last path segment, so
                    // /p/lib/src/main/java gives "java".
                    for (srcSet in data.sourcesetModules) {
                        val roots = srcSet.module.getSourceRoots().map { it.toNioPath() }
                        roots.firstOrNull { root -> root.containsFile(file) }?.let { root ->
                            return@readAction Response(
                                """[${
                                    artifactWithSourceDirToJson(
                                        modulePath,
                                        null,
                                        srcSet.type,
                                        root.last().toString()
                                    )
                                }]"""
                            )
                        }
                    }
                }
                // Reached only when neither pass finds a root or provider that contains the file.
                return@readAction Response(
                    errorMessage = "file not in project",
                    status = Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT
                )
            }
        }

    }

}
