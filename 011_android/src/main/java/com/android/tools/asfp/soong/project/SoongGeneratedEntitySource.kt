package com.android.tools.asfp.soong.project

import com.intellij.platform.workspace.storage.EntitySource

/** The source of the generated entities of one module or library, told apart by [key] (see MetadataStorageImpl). */
data class SoongGeneratedEntitySource(val key: String) : EntitySource
