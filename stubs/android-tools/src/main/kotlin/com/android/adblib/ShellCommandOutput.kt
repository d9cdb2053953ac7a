// Stand-in for adblib's ShellCommandOutput: a finished shell command's whole output and exit code.
package com.android.adblib

class ShellCommandOutput(val stdout: String, val stderr: String, val exitCode: Int)
