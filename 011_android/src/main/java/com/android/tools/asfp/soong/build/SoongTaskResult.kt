package com.android.tools.asfp.soong.build

import com.google.gson.Gson
import com.google.gson.GsonBuilder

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

/** Writes results as JSON, with each [TaskStatus] as its message. */
private val jsonSerializer: Gson =
    GsonBuilder().registerTypeAdapter(TaskStatus::class.java, TaskStatus.Serializer()).create()
