// Stand-in for the IDE's IdeAndroidProjectType: the Android Gradle plug-in a module applies.
package com.android.tools.idea.gradle.model

enum class IdeAndroidProjectType { PROJECT_TYPE_APP, PROJECT_TYPE_LIBRARY }
