package com.android.tools.asfp.soong.build

data class SoongTaskResult(
    val type: TaskType,
    val status: TaskStatus,
    val error: String? = null,
) {
    /**
     * Null is possible because the serializer's result is returned unchanged.
     */
    fun toJson(): String? = jsonSerializer.toJson(this)
}
