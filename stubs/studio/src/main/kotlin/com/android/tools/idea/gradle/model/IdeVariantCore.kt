// Stand-in for the IDE's IdeVariantCore: one variant (build type) of an Android module and its artifacts.
package com.android.tools.idea.gradle.model

class IdeVariantCore(
  val name: String,
  val mainArtifact: IdeArtifactCore,
  val hostTestArtifacts: List<IdeArtifactCore>,
  val deviceTestArtifacts: List<IdeArtifactCore>,
  val testFixturesArtifact: IdeArtifactCore?,
)
