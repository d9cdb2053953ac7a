package com.android.tools.asfp.soong.build

import com.intellij.icons.AllIcons

/**
 * Action that runs the Soong build with the single target clean.
 */
class BuildCleanAction :
    BuildAction(name = "m clean",
        description = "Clean all build artifacts",
        icon = AllIcons.General.Delete) {
    override val targets = listOf("clean")
    override val title = "Cleaning all build artifacts via \"$name\""
}
