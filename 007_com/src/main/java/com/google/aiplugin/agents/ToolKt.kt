@file:JvmName("ToolKt")

package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content

/**
 * Maps each ToolExecutionStatus to the Content status of the same name, one to one. The when has
 * no else branch, so adding a ToolExecutionStatus constant breaks compilation until a case is
 * added here. Removing a Content constant also breaks it.
 */
fun Response.ToolExecutionStatus.toFunctionCallResponseStatus():
  Content.FunctionCallResponse.Status {
  return when (this) {
    Response.ToolExecutionStatus.UNKNOWN_RESPONSE_STATUS ->
      Content.FunctionCallResponse.Status.UNKNOWN_RESPONSE_STATUS
    Response.ToolExecutionStatus.OK -> Content.FunctionCallResponse.Status.OK
    Response.ToolExecutionStatus.ERROR_OCCURRED ->
      Content.FunctionCallResponse.Status.ERROR_OCCURRED
    Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND ->
      Content.FunctionCallResponse.Status.ERR_FILE_NOT_FOUND
    Response.ToolExecutionStatus.ERR_FILE_INACCESSIBLE ->
      Content.FunctionCallResponse.Status.ERR_FILE_INACCESSIBLE
    Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT ->
      Content.FunctionCallResponse.Status.ERR_FILE_NOT_IN_PROJECT
    Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE ->
      Content.FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
    Response.ToolExecutionStatus.ERR_IO_EXCEPTION ->
      Content.FunctionCallResponse.Status.ERR_IO_EXCEPTION
    Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE ->
      Content.FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_GIT_IGNORE
    Response.ToolExecutionStatus.ERR_FILE_CRITIC_TIMED_OUT ->
      Content.FunctionCallResponse.Status.ERR_FILE_CRITIC_TIMED_OUT
    Response.ToolExecutionStatus.ERR_FILE_IS_DIRECTORY ->
      Content.FunctionCallResponse.Status.ERR_FILE_IS_DIRECTORY
    Response.ToolExecutionStatus.ERR_INVALID_LINE_RANGE ->
      Content.FunctionCallResponse.Status.ERR_INVALID_LINE_RANGE
    Response.ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE ->
      Content.FunctionCallResponse.Status.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE
    Response.ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT ->
      Content.FunctionCallResponse.Status.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT
    Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL ->
      Content.FunctionCallResponse.Status.ERR_USER_REJECTED_PROPOSAL
    // Build outcomes keep their own statuses rather than folding into OK or ERROR_OCCURRED. A
    // build with errors therefore stays distinct from a tool that failed to run.
    Response.ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY ->
      Content.FunctionCallResponse.Status.BUILD_FINISHED_SUCCESSFULLY
    Response.ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS ->
      Content.FunctionCallResponse.Status.BUILD_FINISHED_WITH_ERRORS
    Response.ToolExecutionStatus.BUILD_FAILED -> Content.FunctionCallResponse.Status.BUILD_FAILED
    Response.ToolExecutionStatus.BUILD_INTERRUPTED ->
      Content.FunctionCallResponse.Status.BUILD_INTERRUPTED
    // Each Gradle error keeps its specific status, so the model can tell which lookup failed.
    Response.ToolExecutionStatus.GRADLE_ERR_NO_MODULES ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_NO_MODULES
    Response.ToolExecutionStatus.GRADLE_ERR_NOT_ANDROID ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_NOT_ANDROID
    Response.ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_MODULE_NOT_FOUND
    Response.ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_ARTIFACT_NOT_FOUND
    Response.ToolExecutionStatus.GRADLE_ERR_VARIANT_NOT_FOUND ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_VARIANT_NOT_FOUND
    Response.ToolExecutionStatus.GRADLE_ERR_WRONG_ARTIFACT ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_WRONG_ARTIFACT
    Response.ToolExecutionStatus.GRADLE_ERR_MISSING_DATA ->
      Content.FunctionCallResponse.Status.GRADLE_ERR_MISSING_DATA
    Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL ->
      Content.FunctionCallResponse.Status.MALFORMATTED_TOOL_CALL
    Response.ToolExecutionStatus.INVALID_ARGUMENTS -> Content.FunctionCallResponse.Status.INVALID_ARGUMENTS
    Response.ToolExecutionStatus.INVALID_URL -> Content.FunctionCallResponse.Status.INVALID_URL
  }
}
