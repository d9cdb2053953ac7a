package com.android.tools.asfp.run.configs

/**
 * Persisted state for the run configuration. Each delegate records its default, so only values
 * that differ from it are written out.
 */
class SoongTestRunConfigurationOptions : SoongRunConfigurationOptions() {
  // The name of this module
  var moduleName by string()
  var moduleRuleType by string()
  var launchActivity by string()

  var className by string()
  var methodName by string()

  var commandArgs by list<String>()

  // Deploy the target module to the device, rather than run natively on the host machine. If this
  // is true, then hostXXX options should be empty, and only deviceXXX are used.
  var isDeviceTest by property(true)

  // Program arguments to provide to the test executable.
  var programArgs: MutableList<String?> by list()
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
