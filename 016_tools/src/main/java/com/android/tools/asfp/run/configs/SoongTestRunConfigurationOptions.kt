package com.android.tools.asfp.run.configs

class SoongTestRunConfigurationOptions : SoongRunConfigurationOptions() {
    /**
     * Unset strings stay null, not empty.
     */
    var moduleName by string()

    var className by string()

    var methodName by string()

    var commandArgs by list<String>()

    /**
     * New test configurations default to device tests.
     */
    var isDeviceTest by property(true)
}
