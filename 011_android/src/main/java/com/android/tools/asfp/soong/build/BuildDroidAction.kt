package com.android.tools.asfp.soong.build

import icons.StudioIcons

/**
 * Passes an empty target list to SoongBuildTask; its label calls this building the full system
 * image.
 */
class BuildDroidAction :
    BuildAction(name = "m (droid)",
                description = "Build full system image",
                icon = StudioIcons.Common.ANDROID_HEAD) {
    override val targets = listOf<String>()
    override val title = "Building via \"$name\""
}
