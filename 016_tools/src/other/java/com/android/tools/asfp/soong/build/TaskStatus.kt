/*
 * Lists the outcomes a Soong task can end with, each with a readable message. The nested Gson
 * serializer writes a status as its message rather than its constant name, so FAILED becomes "Task
 * failed to complete".
 */
package com.android.tools.asfp.soong.build

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

enum class TaskStatus(
    private val message: String,
) {
    SUCCESS("Task completed successfully"),
    FINISHED_WITH_ERRORS("Task completed, but with errors"),
    FAILED("Task failed to complete"),
    CANCELLED("Task was cancelled by the user"),
    BUSY("Task was not executed because another one was in progress"),
    UNKNOWN("An unknown error occurred"),
    ;

    class Serializer : JsonSerializer<TaskStatus> {
        override fun serialize(
            src: TaskStatus?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?,
        ): JsonElement? = JsonPrimitive(src?.message)
    }
}
