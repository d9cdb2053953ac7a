/*
 * Build action whose single Soong target, sync, builds only the staging directories, per its
 * description.
 */
package com.android.tools.asfp.soong.build

import com.intellij.icons.AllIcons

class BuildSyncAction : BuildAction(
    "m sync",
    "Build only staging directories",
    AllIcons.Actions.BuildLoadChanges
) {
    override val targets = listOf("sync")
    override val title = "Building via \"m sync\""
}
