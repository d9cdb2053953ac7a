/*
 * Persists a before-run build step's optional command, turned into text by its converter, and
 * target as XML attributes; a null command counts as the default.
 */
package com.android.tools.asfp.run.build

import com.intellij.openapi.components.BaseState
import com.intellij.util.xmlb.annotations.Attribute

class SoongBuildBeforeRunTaskState : BaseState() {
    @get:Attribute(converter = BuildCommand.BuildCommandConverter::class)
    var command: BuildCommand? by property(null) { it == null }

    @get:Attribute
    var target: String? by string()
}
