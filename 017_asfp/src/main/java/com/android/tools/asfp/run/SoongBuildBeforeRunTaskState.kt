package com.android.tools.asfp.run

import com.intellij.openapi.components.BaseState
import com.intellij.util.xmlb.annotations.Attribute

/**
 * Holds a Soong build run configuration.
 */
class SoongBuildBeforeRunTaskState: BaseState() {
    /** A copy of the Android run configuration id. */
    @get:Attribute
    var id: String? by string()

    /** The enum representing the command with which to make the build. */
    @get:Attribute(converter = BuildCommand.BuildCommandConverter::class)
    var command: BuildCommand? by property(null) { it == null }
}
