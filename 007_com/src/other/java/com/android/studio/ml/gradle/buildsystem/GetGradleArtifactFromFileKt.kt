/*
 * Shared helpers for the artifact lookup tool: the four artifact type labels, a builder for one
 * JSON object, and tests for whether a source provider or a root path contains a file. Containment
 * is always an absolute-path prefix test. A provider's folders are tried in a fixed order, and the
 * first kind of folder that holds the file names the result.
 */
@file:JvmName("GetGradleArtifactFromFileKt")

package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.model.IdeSourceProvider
import com.intellij.openapi.util.io.FileUtil

import java.io.File
import java.nio.file.Path

const val ARTIFACT_MAIN = "main_artifact"

const val ARTIFACT_UNIT_TEST = "unit_test_artifact"

const val ARTIFACT_ANDROID_TEST = "android_test_artifact"

const val ARTIFACT_TEST_FIXTURES = "test_fixtures_artifact"

/**
 * The JSON is built by string interpolation with no escaping, and a null variantName is written as
 * the text null inside quotes.
 */
internal fun artifactWithSourceDirToJson(projectPath: String, variantName: String?, artifactType: String, sourceDir: String): String {
    return """{"subproject_path": "$projectPath", "variant_name": "$variantName", "artifact_type": "$artifactType", "sources": "$sourceDir"}"""
}

/**
 * Calls action at most once, with the first provider that contains the file, and does nothing when
 * providers is null or no provider matches.
 */
internal fun checkForFile(providers: List<IdeSourceProvider>?, file: File, action: (String) -> Unit) {
    providers ?: return
    for (sourceProvider in providers) {
        val v = sourceProvider.containsFile(file)
        if (v != null) {
            action(v)
            return
        }
    }
}

// Returns the kind of source folder of this provider that holds the file, or null if none does.
private fun IdeSourceProvider.containsFile(file: File): String? {
    // The order sets the reported kind: the manifest comes first, then the directory kinds, and a
    // file under both java and kotlin roots is reported as "java". AIDL folders are also reported
    // as "java".
    if (FileUtil.filesEqual(manifestFile, file)) {
        return "manifest"
    }
    if (javaDirectories.containsFile(file)) {
        return "java"
    }
    if (kotlinDirectories.containsFile(file)) {
        return "kotlin"
    }
    if (resourcesDirectories.containsFile(file)) {
        return "java resources"
    }
    if (resDirectories.containsFile(file)) {
        return "android resources"
    }
    if (assetsDirectories.containsFile(file)) {
        return "assets"
    }
    if (aidlDirectories.containsFile(file)) {
        return "java"
    }
    for (customSrcDir in customSourceDirectories) {
        if (customSrcDir.directory.containsFile(file)) {
            return customSrcDir.sourceTypeName
        }
    }
    return null
}

/**
 * Containment is a path prefix test on absolute paths, with no link resolution. So /p/src contains
 * /p/src/Main.kt.
 */
private fun File.containsFile(file: File) = FileUtil.isAncestor(absolutePath, file.absolutePath, false)
/**
 * Same prefix test as the File version above, but internal so the second pass over source roots
 * can use it; toAbsolutePath resolves a relative path against the working directory.
 */
internal fun Path.containsFile(file: File) = FileUtil.isAncestor(toAbsolutePath().toString(), file.absolutePath, false)
/**
 * True when any directory in the collection contains the file, and false for an empty collection.
 */
private fun Collection<File>.containsFile(file: File) = any { it.containsFile(file) }
