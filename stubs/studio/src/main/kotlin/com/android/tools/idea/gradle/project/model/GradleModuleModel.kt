// Stand-in for the IDE's GradleModuleModel: what a Gradle sync learned about one Gradle project (module): its Gradle
// path, build file and task names.
package com.android.tools.idea.gradle.project.model

import java.io.File

class GradleModuleModel(val moduleName: String, val gradlePath: String, val buildFilePath: File?, val taskNames: List<String>)
