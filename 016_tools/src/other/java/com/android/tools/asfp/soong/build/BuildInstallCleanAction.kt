/*
 * Build action whose single Soong target, installclean, cleans only the staging directories rather
 * than all artifacts.
 */
package com.android.tools.asfp.soong.build

import com.intellij.icons.AllIcons

class BuildInstallCleanAction : BuildAction(
    "m installclean",
    "Clean only staging directories",
    AllIcons.Actions.ClearCash
) {
    override val targets = listOf("installclean")
    override val title = "Cleaning staging directories via \"m installclean\""
}
