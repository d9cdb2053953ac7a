// Stand-in for the IDE's instrumented-test model AndroidDevice: the device a test suite runs on.
package com.android.tools.idea.testartifacts.instrumented.testsuite.model

class AndroidDevice(val id: String, var deviceName: String)
