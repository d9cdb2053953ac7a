// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.RunProfile: something that can be run.
package com.intellij.execution.configurations

interface RunProfile
