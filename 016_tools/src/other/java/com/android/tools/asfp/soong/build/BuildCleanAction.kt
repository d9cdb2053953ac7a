/*
 * Build action whose single Soong target, clean, deletes all build artifacts when run.
 */
package com.android.tools.asfp.soong.build

import com.intellij.icons.AllIcons

class BuildCleanAction : BuildAction(
    "m clean",
    "Clean all build artifacts",
    AllIcons.General.Delete
) {
    override val targets = listOf("clean")
    override val title = "Cleaning all build artifacts via \"m clean\""
}
