// Stand-in for the IDE's instrumented-test model AndroidTestCaseResult: where a test case or step stands.
package com.android.tools.idea.testartifacts.instrumented.testsuite.model

enum class AndroidTestCaseResult { PASSED, FAILED, SKIPPED, IN_PROGRESS, CANCELLED, SCHEDULED }
