// Stand-in for the IDE's com.android.tools.idea.gradle.project.model.NdkModel: the native model Gradle sync imports.
package com.android.tools.idea.gradle.project.model

sealed interface NdkModel
