// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.DumbAware.
package com.intellij.openapi.project

/** Marks what may run while indexes are built; the stand-in builds none, so it is only a marker. */
interface DumbAware
