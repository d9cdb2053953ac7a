/*
 * Holds the saved settings for a Soong deploy run configuration: string choices for the deploy
 * method, commands and shell script, and one argument list per tool, added to the shared Soong
 * options.
 */
package com.android.tools.asfp.run.configs

class SoongDeployRunConfigurationOptions : SoongRunConfigurationOptions() {
  var deployMethod by string()
  var flashCommand by string()
  var adbCommand by string()

  var shellMethod by string()
  var scriptFile by string()
  var shellInterpreter by string()
  var scriptText by string()

  var adeviceArgs by list<String>()
  var flashallArgs by list<String>()
  var adbInstallArgs by list<String>()
  var adbPushArgs by list<String>()
  var adbSyncArgs by list<String>()
  var scriptFileArgs by list<String>()
}
