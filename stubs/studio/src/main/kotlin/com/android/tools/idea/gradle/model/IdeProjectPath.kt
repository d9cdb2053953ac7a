// Stand-in for the IDE's IdeProjectPath: a Gradle project's path (":app").
package com.android.tools.idea.gradle.model

class IdeProjectPath(val projectPath: String)
