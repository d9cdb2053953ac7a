/*
 * Serializable record of one frame capture's path, name and selected flag.
 */
package com.android.tools.sherlock.common.ai.frame

import kotlinx.serialization.Serializable

@Serializable
data class FrameCaptureInfo(val path: String, val name: String, val selected: Boolean)
