// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ColoredProcessHandler: a killable process whose
// output keeps its terminal colours (shown plain here).
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine

open class ColoredProcessHandler(commandLine: GeneralCommandLine) : KillableProcessHandler(commandLine)
