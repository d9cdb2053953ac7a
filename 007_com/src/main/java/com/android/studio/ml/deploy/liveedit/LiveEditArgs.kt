/*
 * Serializable arguments for the live_edit tool: target file path and change prompt.
 */
package com.android.studio.ml.deploy.liveedit

import kotlinx.serialization.Serializable

@Serializable
data class LiveEditArgs(val filePath: String, val prompt: String)
