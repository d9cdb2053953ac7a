// Stand-in for the IntelliJ Platform's com.intellij.build.progress.BuildProgress: starts, reports and ends one build
// in the Build window.
package com.intellij.build.progress

interface BuildProgress<T : BuildProgressDescriptor> {
  fun start(descriptor: T): BuildProgress<T>

  fun output(text: String, stdOut: Boolean): BuildProgress<T>

  fun finish(): BuildProgress<T>

  fun fail(): BuildProgress<T>
}
