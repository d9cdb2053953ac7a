// Stand-in for the IDE's IdeArtifactName: the kinds of artifact an Android variant builds.
package com.android.tools.idea.gradle.model

enum class IdeArtifactName { MAIN, UNIT_TEST, ANDROID_TEST, TEST_FIXTURES, SCREENSHOT_TEST }
