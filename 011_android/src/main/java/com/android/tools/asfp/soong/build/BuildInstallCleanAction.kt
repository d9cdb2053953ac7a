/*
 * Build action whose only target is installclean, with its own title, label, description and
 * clear-cache icon.
 */
package com.android.tools.asfp.soong.build

import com.intellij.icons.AllIcons

class BuildInstallCleanAction : BuildAction(
    "m installclean",
    "Clean only staging directories",
    AllIcons.Actions.ClearCash,
) {
    override val title = "Cleaning staging directories via \"m installclean\""
    override val targets = listOf("installclean")
}
