package com.android.tools.asfp.run.configs

/**
 * Persisted options for a Soong deploy run configuration. String fields start as null and argument
 * lists start empty until the user sets them.
 */
class SoongDeployRunConfigurationOptions : SoongRunConfigurationOptions() {
    var deployMethod: String? by string()

    var flashCommand: String? by string()

    var adbCommand: String? by string()

    var shellMethod: String? by string()

    var scriptFile: String? by string()

    var shellInterpreter: String? by string()

    var scriptText: String? by string()

    /** adevice args */
    var adeviceArgs: MutableList<String> by list()

    /** flashall args */
    var flashallArgs: MutableList<String> by list()

    /** adb install args */
    var adbInstallArgs: MutableList<String> by list()

    /** adb push args */
    var adbPushArgs: MutableList<String> by list()

    /** adb sync args */
    var adbSyncArgs: MutableList<String> by list()

    /** Args for the script file */
    var scriptFileArgs: MutableList<String> by list()
}
