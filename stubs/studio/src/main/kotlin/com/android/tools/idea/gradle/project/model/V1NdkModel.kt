// Stand-in for the IDE's com.android.tools.idea.gradle.project.model.V1NdkModel: the older, per-file flags model.
package com.android.tools.idea.gradle.project.model

import java.io.File

data class V1NdkModel(val buildFiles: Collection<File>) : NdkModel
