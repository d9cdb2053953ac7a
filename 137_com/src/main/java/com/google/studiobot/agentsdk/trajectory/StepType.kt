/*
 * Kinds of trajectory step, each reported through a step's type property.
 */
package com.google.studiobot.agentsdk.trajectory

enum class StepType {
    SYSTEM,
    FUNCTIONS,
    CONTEXT,
    USER_QUERY,
    MODEL_RESPONSE,
    TOOL_CALL,
    COMPRESSION,
    ERROR,
    USER_LOG,
}
