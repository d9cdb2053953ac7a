// Stand-in for the IDE's instrumented-test model AndroidTestSuiteResult: how a test suite ended.
package com.android.tools.idea.testartifacts.instrumented.testsuite.model

enum class AndroidTestSuiteResult { PASSED, FAILED, CANCELLED, ABORTED }
