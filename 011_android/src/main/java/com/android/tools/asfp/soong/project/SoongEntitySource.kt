package com.android.tools.asfp.soong.project

import com.intellij.platform.workspace.storage.EntitySource

/** The source of the workspace entities that a Soong sync writes (one for all of them; see MetadataStorageImpl). */
object SoongEntitySource : EntitySource
