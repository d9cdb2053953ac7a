package com.android.tools.lightbuild.private_.api

/**
 * A source set of a module ("main", "test", "androidTest", "testFixtures", ...). A test source set
 * also sees the dependencies of the source set it tests.
 */
data class SourceSet(val name: String) {
  val forTest: Boolean get() = name in TEST_SOURCE_SETS

  val testedSourceSetName: String? get() = if (forTest) MAIN else null

  val type: String get() = if (forTest) "test" else "main"

  companion object {
    const val MAIN = "main"
    val TEST_SOURCE_SETS = setOf("test", "androidTest", "hostTest", "deviceTest")
  }
}
