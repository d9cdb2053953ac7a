package com.android.tools.asfp.run.build

import com.intellij.openapi.components.BaseState
import com.intellij.util.xmlb.annotations.Attribute

// Persists the "Build Soong module" task's configuration:
//  - [command]: the build command as a typed [BuildCommand], written as a string attribute
//    through [BuildCommand.BuildCommandConverter]; null is the default value.
//  - [target]: a free-form string argument.
// Both properties carry an accessor-level @Attribute so they are serialized as attributes
// rather than nested child elements.
@Suppress("UnstableApiUsage")
class SoongBuildBeforeRunTaskState : BaseState() {
  /**
   * The predicate treats null as the default, so an unset command is left out of the saved XML.
   */
  @get:Attribute(converter = BuildCommand.BuildCommandConverter::class)
  var command by property<BuildCommand?>(null) { it == null }

  /**
   * string() starts as null, so a missing target attribute reads back as null.
   */
  @get:Attribute
  var target by string()
}
