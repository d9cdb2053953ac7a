// Stand-in for the IDE's com.android.tools.idea.projectsystem.ScopeType: the source sets a scope covers.
package com.android.tools.idea.projectsystem

enum class ScopeType { MAIN, ANDROID_TEST, UNIT_TEST, TEST_FIXTURES }
