/*
 * Builds one Soong module: its name is the sole target and appears in label, description and
 * title.
 */
package com.android.tools.asfp.soong.build

import com.intellij.icons.AllIcons

class BuildTargetAction(
    val module: String
) : BuildAction(
    "Build \"$module\"",
    "Build specific Soong module \"$module\"",
    AllIcons.Actions.Compile
) {
    override val targets: List<String> = listOf(module)
    override val title: String = "Building \"$module\""
}
