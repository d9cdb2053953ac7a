// Stand-in for the IDE's AndroidTestSuiteView: the instrumented test results view; here only the topic its runs'
// events are published on.
package com.android.tools.idea.testartifacts.instrumented.testsuite.view

import com.android.tools.idea.testartifacts.instrumented.testsuite.api.AndroidTestResultListener
import com.intellij.util.messages.Topic

class AndroidTestSuiteView private constructor() {
  companion object {
    @JvmField
    val ANDROID_TEST_SUITE_TOPIC: Topic<AndroidTestResultListener> =
      Topic("Android test suite results", AndroidTestResultListener::class.java)
  }
}
