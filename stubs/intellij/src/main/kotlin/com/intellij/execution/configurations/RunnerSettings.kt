// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.RunnerSettings: a runner's own settings.
package com.intellij.execution.configurations

interface RunnerSettings
