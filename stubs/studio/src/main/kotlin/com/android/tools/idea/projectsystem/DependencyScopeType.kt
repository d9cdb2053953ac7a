// Stand-in for the IDE's com.android.tools.idea.projectsystem.DependencyScopeType: which dependencies are meant.
package com.android.tools.idea.projectsystem

enum class DependencyScopeType { MAIN, UNIT_TEST, ANDROID_TEST, TEST_FIXTURES }
