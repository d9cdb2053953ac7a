/*
 * Build action that hands SoongBuildTask an empty target list, labelled as a droid build.
 */
package com.android.tools.asfp.soong.build

import icons.StudioIcons

class BuildDroidAction : BuildAction(
    "m (droid)",
    "Build full system image",
    StudioIcons.Common.ANDROID_HEAD
) {
    override val targets = listOf<String>()
    override val title = "Building via \"m (droid)\""
}
