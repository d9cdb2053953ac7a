/*
 * Declares the calls the AI plug-in makes to the Cloud Code private API, each a suspend function
 * that takes a request model and returns a response model from the Cloud Code client library. The
 * completion, chat, transform and generate calls pair their response with the reply's HTTP
 * headers, while the setup, settings, metrics and listing calls return only the body or nothing.
 * Streamed chat returns a Flow of such pairs, one for each piece as it arrives. Callers reach the
 * implementation through getInstance.
 */
package com.google.tools.intellij.aiplugin

import com.google.api.client.http.HttpHeaders
import com.google.api.services.cloudcode_pa.v1internal.model.CodeAssistGlobalUserSettingResponse
import com.google.api.services.cloudcode_pa.v1internal.model.CompleteCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.CompleteCodeResponse
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatRequest
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatResponse
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateCodeResponse
import com.google.api.services.cloudcode_pa.v1internal.model.ListExperimentsResponse
import com.google.api.services.cloudcode_pa.v1internal.model.ListModelConfigsRequest
import com.google.api.services.cloudcode_pa.v1internal.model.ListModelConfigsResponse
import com.google.api.services.cloudcode_pa.v1internal.model.ListRemoteRepositoriesResponse
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse
import com.google.api.services.cloudcode_pa.v1internal.model.RecordCodeAssistMetricsRequest
import com.google.api.services.cloudcode_pa.v1internal.model.SetCodeAssistGlobalUserSettingRequest
import com.google.api.services.cloudcode_pa.v1internal.model.TransformCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.TransformCodeResponse
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.Flow

/** The AI plug-in's calls to the Cloud Code API (AiPluginCloudCodePrivateApi); answers come with their headers. */
interface AiPluginApi {
  /**
   * The Pair's first value is the parsed body and its second the reply's headers; a caller that
   * needs only the answer can take first.
   */
  suspend fun completeCode(request: CompleteCodeRequest): Pair<CompleteCodeResponse, HttpHeaders>

  suspend fun generateChat(request: GenerateChatRequest): Pair<GenerateChatResponse, HttpHeaders>

  /** The answer in pieces as the server streams them. */
  suspend fun generateStreamChat(request: GenerateChatRequest): Flow<Pair<GenerateChatResponse, HttpHeaders>>

  suspend fun transformCode(request: TransformCodeRequest): Pair<TransformCodeResponse, HttpHeaders>

  suspend fun generateCode(request: GenerateCodeRequest): Pair<GenerateCodeResponse, HttpHeaders>

  /**
   * Takes no request and returns only the body.
   */
  suspend fun listExperiments(): ListExperimentsResponse

  /** Onboards the user to the request's tier, waiting for the server's operation to finish. */
  suspend fun onboardUser(request: OnboardUserRequest): OnboardUserResponse

  suspend fun recordCodeAssistMetrics(request: RecordCodeAssistMetricsRequest)

  /** The user's current, paid and allowed tiers. */
  suspend fun loadCodeAssist(request: LoadCodeAssistRequest): LoadCodeAssistResponse

  /**
   * projectName is nullable, so settings can be requested without naming a project.
   */
  suspend fun getUserSettings(projectName: String?): CodeAssistGlobalUserSettingResponse

  /**
   * Returns the same type as getUserSettings, so its result can be read like a getUserSettings
   * answer.
   */
  suspend fun setUserSettings(request: SetCodeAssistGlobalUserSettingRequest): CodeAssistGlobalUserSettingResponse

  /** All pages of the project's remote repositories. */
  suspend fun listRemoteRepositories(projectName: String): ListRemoteRepositoriesResponse

  suspend fun listModelConfigs(request: ListModelConfigsRequest): ListModelConfigsResponse

  companion object {
    /**
     * service() with no project resolves an application-level service, so every project and caller
     * shares one instance.
     */
    fun getInstance(): AiPluginApi = service<AiPluginApi>()
  }
}
