// Stand-in for the IDE's IdeAndroidProject: an Android module's Gradle project, known here by its path and its type.
package com.android.tools.idea.gradle.model

class IdeAndroidProject(val projectPath: IdeProjectPath, val projectType: IdeAndroidProjectType)
