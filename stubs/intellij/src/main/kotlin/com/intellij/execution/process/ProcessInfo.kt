// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessInfo: a running process as a process
// list shows it.
package com.intellij.execution.process

class ProcessInfo(val pid: Int, val commandLine: String, val executableName: String, val args: String = "")
