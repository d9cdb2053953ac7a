package com.android.tools.asfp.run.configs

class SoongTestRunConfigurationOptions : SoongRunConfigurationOptions() {
    /**
     * Unset strings stay null, not empty.
     */
    var moduleName by string()
    var moduleRuleType by string()
    var launchActivity by string()

    var className by string()

    var methodName by string()

    var commandArgs by list<String>()

    /**
     * New test configurations default to device tests.
     */
    var isDeviceTest by property(true)

    // Program arguments to provide to the test executable.
    var programArgs by list<String>()
    /**
     * A linked map keeps the variables in the order the user entered them.
     */
    var userProgramEnvironmentVariables by linkedMap<String, String>()
    var shouldInheritProgramEnvFromConfig: Boolean by property(true)

    // Json representation of a LaunchAndroidTest
    var hostLaunchJson by string()
    /**
     * Only one of the host or device launch JSON is expected to be set, matching isDeviceTest.
     */
    var deviceLaunchJson by string()

    var hasNativeTestBeforeRunTasks: Boolean by property(false)

    // If true, then run the adb shell commands using root.
    var runAsRoot by property(true)

    var initServiceToStop by string()
}
