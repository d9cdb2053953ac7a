/*
 * Builds one Soong module: its name is the sole target and appears in every label.
 */
package com.android.tools.asfp.soong.build

import com.intellij.icons.AllIcons

class BuildTargetAction(val module: String) : BuildAction(
    "Build \"$module\"",
    "Build specific Soong module \"$module\"",
    AllIcons.Actions.Compile,
) {
    override val title = "Building \"$module\""
    override val targets = listOf(module)
}
