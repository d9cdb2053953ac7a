/*
 * Outcome of a Soong task: its type, status and optional error text, which toJson serializes.
 */
package com.android.tools.asfp.soong.build

data class SoongTaskResult(
    val type: TaskType,
    val status: TaskStatus,
    val error: String? = null,
) {
    fun toJson(): String? = jsonSerializer.toJson(this)
}
