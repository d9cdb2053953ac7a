// Stand-in for the IDE's artifact models (IdeBaseArtifactCore): an artifact of a variant and the task that assembles it.
package com.android.tools.idea.gradle.model

class IdeArtifactCore(val name: IdeArtifactName, val assembleTaskName: String)
