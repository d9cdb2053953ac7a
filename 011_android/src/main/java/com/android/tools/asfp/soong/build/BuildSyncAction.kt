/*
 * Build action that passes the single target sync to BuildAction, with its own title.
 */
package com.android.tools.asfp.soong.build

import com.intellij.icons.AllIcons

class BuildSyncAction : BuildAction(
    "m sync",
    "Build only staging directories",
    AllIcons.Actions.BuildLoadChanges,
) {
    override val title = "Building via \"m sync\""
    override val targets = listOf("sync")
}
