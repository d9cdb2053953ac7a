/*
 * Wraps the Cloud Code private backend behind AiPluginApi. Each call builds a CloudCodePrivate
 * client from the current root URL and a request initializer that attaches a fresh OAuth bearer
 * token, runs the blocking request on Dispatchers.IO, and returns the parsed body, with its
 * headers where the interface asks for them. Code, chat and transform calls first stamp the
 * current tier ID when the upgrade flag is on and log the request as JSON. On failure they check
 * for a tier mismatch, quota exhaustion or a license enforcement error before rethrowing.
 * Streaming chat uses a Ktor CIO client instead and splits the streamed JSON array into objects by
 * brace depth, while onboarding polls a long-running operation with growing delays for up to ten
 * minutes.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.Authenticator
import com.android.tools.idea.studiobot.Status
import com.google.api.client.googleapis.json.GoogleJsonError
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest
import com.google.api.client.http.HttpExecuteInterceptor
import com.google.api.client.http.HttpHeaders
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.HttpResponse
import com.google.api.client.http.HttpResponseException
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.cloudcode_pa.v1internal.CloudCodePrivate
import com.google.api.services.cloudcode_pa.v1internal.model.CodeAssistGlobalUserSettingResponse
import com.google.api.services.cloudcode_pa.v1internal.model.CompleteCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.CompleteCodeResponse
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatRequest
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatResponse
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateCodeResponse
import com.google.api.services.cloudcode_pa.v1internal.model.ListExperimentsRequest
import com.google.api.services.cloudcode_pa.v1internal.model.ListExperimentsResponse
import com.google.api.services.cloudcode_pa.v1internal.model.ListModelConfigsRequest
import com.google.api.services.cloudcode_pa.v1internal.model.ListModelConfigsResponse
import com.google.api.services.cloudcode_pa.v1internal.model.ListRemoteRepositoriesResponse
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse
import com.google.api.services.cloudcode_pa.v1internal.model.Operation
import com.google.api.services.cloudcode_pa.v1internal.model.RecordCodeAssistMetricsRequest
import com.google.api.services.cloudcode_pa.v1internal.model.SetCodeAssistGlobalUserSettingRequest
import com.google.api.services.cloudcode_pa.v1internal.model.TransformCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.TransformCodeResponse
import com.google.cloud.tools.intellij.service.ApiEndpointOverride
import com.google.common.annotations.VisibleForTesting
import com.google.common.base.Stopwatch
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.integration.isIntegrationTestMode
import com.google.tools.intellij.aiplugin.logs.GeminiBackendLogger
import com.google.tools.intellij.aiplugin.onboarding.HealthChecker
import com.google.tools.intellij.aiplugin.quota.QuotaService
import com.google.tools.intellij.aiplugin.settings.AiPluginEndpointOverrideUrl
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.google.tools.intellij.aiplugin.util.status
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.preparePost
import io.ktor.client.request.url
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.charset
import io.ktor.http.contentType
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import org.jetbrains.annotations.TestOnly
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/** AIPlugin REST API calls. */
class AiPluginCloudCodePrivateApi : AiPluginApi {
  /**
   * Shared by every CloudCodePrivate client that getAIPluginPrivateClient builds, so the per-call
   * clients reuse one transport.
   */
  private val httpTransport = NetHttpTransport()
  /**
   * Used by the generated client and also directly by processResponseAsStream, buildException and
   * listModelConfigs' neighbours to parse streamed chunks and error objects into model types.
   */
  private val jsonFactory = GsonFactory.getDefaultInstance()

  private val apiEndpointOverride: ApiEndpointOverride = ApiEndpointOverride()
  private val backendLogger = GeminiBackendLogger.INSTANCE
  private val ijLogger = Logger.getInstance(AiPluginCloudCodePrivateApi::class.java)
  /**
   * Used only by generateStreamChat. The generated client's timeouts are disabled separately in
   * createRequestInitializer.
   */
  private val ktorHttpClient = HttpClient(CIO) {
    // Disable the request timeout for streaming responses.
    engine { requestTimeout = 0 }
  }

  /**
   * When non-null, this wins over the endpoint setting in rootUrl. The init block sets it in
   * integration test mode.
   */
  @TestOnly var rootUrlOverride: String? = null

  /**
   * Re-read on every access, so a change to rootUrlOverride or to the endpoint setting takes
   * effect on the next call. generateStreamChat appends the method path straight onto this string,
   * so any separating slash must already be part of the value.
   */
  private val rootUrl: String
    get() =
      rootUrlOverride
        ?: apiEndpointOverride.getRootUrl(AiPluginEndpointOverrideUrl.CLOUDCODE_PA)

  companion object {
    private const val APPLICATION_NAME = "aiplugin-intellij-plugin"
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    // Looked up as a key in the error details of FAILED_PRECONDITION responses. A match makes the
    // caller refresh tiers and return an empty response instead of throwing.
    private const val USER_TIER_MISMATCH_BACKEND_MSG = "mismatched user plan"
    // Number of chars asked for in each reader.read call in decodeStreamResponse. The chars are
    // then emitted one by one, so this only sets the read granularity, not the output.
    private const val STREAMING_CHAT_BUFFER_SIZE = 4096

    // Casts the registered AiPluginApi service, so this throws ClassCastException if a different
    // implementation is registered.
    fun getInstance(): AiPluginCloudCodePrivateApi = service<AiPluginApi>() as AiPluginCloudCodePrivateApi
  }

  init {
    // If the system property is unset, getProperty returns null and rootUrlOverride stays null, so
    // the endpoint setting still applies.
    if (isIntegrationTestMode()) {
      rootUrlOverride =
        System.getProperty("idea.aiplugin.integration.test.endpoint.override").also {
          println(
            "DEBUG: Setting rootUrlOverride for integration tests - $it"
          )
        }
    }
  }

  /**
   * Rebuilt for every request, so each call picks up the current rootUrl. The token is not
   * captured here; the interceptor reads it when the request executes.
   */
  private fun getAIPluginPrivateClient(): CloudCodePrivate =
    CloudCodePrivate.Builder(
        httpTransport,
        jsonFactory,
        createRequestInitializer(),
      )
      .setApplicationName(APPLICATION_NAME)
      .setRootUrl(rootUrl)
      .build()

  /**
   * Reads the body through the response's JSON parser. A null result is turned into an
   * IllegalStateException that names the target type.
   */
  private inline fun <reified T> HttpResponse.parse(): T = parseAs(T::class.java)
    ?: error("Failed to parse response into ${T::class.java.simpleName}")

  /**
   * On success, returns the parsed body and response headers. On a tier mismatch, returns an empty
   * CompleteCodeResponse with empty headers rather than failing. Every other failure is rethrown
   * as the original exception after the quota and license side effects.
   */
  override suspend fun completeCode(request: CompleteCodeRequest): Pair<CompleteCodeResponse, HttpHeaders> {
    if (service<FeatureFlagsService>().isUpgradeFromFreeTierEnabled()) {
      request.setTierId(service<UserTierService>().currentUserTierId)
    }

    backendLogger.info("Connecting with completeCode, request_id: ${request.requestId}")

    // Serialized only for logging; the generated client serializes the request on its own.
    val jsonifiedReq = gson.toJson(request)
    backendLogger.info("Complete code request: $jsonifiedReq")

    // The try evaluates to the caught exception, so all failure handling runs after it, while
    // success returns from inside it.
    val response =
      try {
        // executeUnparsed keeps the raw response so its headers can be returned. For error
        // statuses, google-api-client throws a GoogleJsonResponseException instead of returning.
        val response = withContext(Dispatchers.IO) {
          getAIPluginPrivateClient()
            .v1internal()
            .completeCode(request)
            .setQuotaProjectIfNeeded()
            .executeUnparsed()
        }

        // any successful completeCode API call resets the completion quota
        QuotaService.getInstance().resetCompletionQuotaLimit()
        return response.parse<CompleteCodeResponse>() to response.headers
      }
      catch (e: Exception) {
        e
      }

    // Failures that are not JSON error responses, such as I/O errors, become null here. They skip
    // the status checks below but still reach the license check and the rethrow.
    val exception = response as? GoogleJsonResponseException
    // Both the status and the details key must match. Any other FAILED_PRECONDITION falls through
    // and is thrown.
    if (exception?.status() == Status.FAILED_PRECONDITION && exception.details?.containsKey(USER_TIER_MISMATCH_BACKEND_MSG) == true) {
      backendLogger.warn("CompleteCode failed due to user tier mismatch, refreshing tiers in background.", exception)
      service<UserTierService>().refreshUserTiersInBackground()
      return CompleteCodeResponse() to HttpHeaders()
    }

    // Marks the completion quota as exhausted and then still falls through to throw. The next
    // successful completeCode or generateCode call clears the mark again.
    if (exception?.status() == Status.RESOURCE_EXHAUSTED) {
      QuotaService.getInstance().setCompletionQuotaLimitExhausted(exception)
    }

    // Any exception type is handed to HealthChecker, which decides for itself whether it is a
    // license enforcement error.
    if (service<HealthChecker>().isLicenseEnforcementError(response)) {
      service<HealthChecker>().handleLicenseEnforcementError(response)
    }

    // Falls back to "none" when the failure is not a JSON error response or has no headers.
    val traceId = exception?.headers?.let { TrackingEvent.getTraceId(it) } ?: "none"

    backendLogger.warn("Connection with completeCode failed, trace ID: $traceId", response)
    // Throws the very exception that was caught, so callers see its original type and stack trace.
    throw response
  }

  /**
   * Follows the same pattern as completeCode but without quota tracking or trace ID logging.
   */
  override suspend fun generateChat(request: GenerateChatRequest): Pair<GenerateChatResponse, HttpHeaders> {
    if (service<FeatureFlagsService>().isUpgradeFromFreeTierEnabled()) {
      request.setTierId(service<UserTierService>().currentUserTierId)
    }

    backendLogger.info("Connecting with generateChat, request_id: ${request.requestId}")

    val jsonifiedReq = gson.toJson(request)
    backendLogger.info("Generate Chat request: $jsonifiedReq")

    val response =
      try {
        val generateChatResponse = withContext(Dispatchers.IO) {
          getAIPluginPrivateClient()
            .v1internal()
            .generateChat(request)
            .setQuotaProjectIfNeeded()
            .executeUnparsed()
        }
        return generateChatResponse.parse<GenerateChatResponse>() to generateChatResponse.headers
      }
      catch (e: Exception) {
        e
      }

    val exception = response as? GoogleJsonResponseException
    if (exception?.status() == Status.FAILED_PRECONDITION && exception.details?.containsKey(USER_TIER_MISMATCH_BACKEND_MSG) == true) {
      backendLogger.warn("GenerateChat failed due to user tier mismatch, refreshing tiers in background.", exception)
      service<UserTierService>().refreshUserTiersInBackground()
      return GenerateChatResponse() to HttpHeaders()
    }

    if (service<HealthChecker>().isLicenseEnforcementError(response)) {
      service<HealthChecker>().handleLicenseEnforcementError(response)
    }

    throw response
  }

  /**
   * Setting tier and metadata and logging happen as soon as this is called. The POST itself is
   * sent only when the returned flow is collected, and it is sent again on each new collection.
   */
  override suspend fun generateStreamChat(
    request: GenerateChatRequest,
  ): Flow<Pair<GenerateChatResponse, HttpHeaders>> {
    if (service<FeatureFlagsService>().isUpgradeFromFreeTierEnabled()) {
      request.setTierId(service<UserTierService>().currentUserTierId)
    }
    request.setMetadata(PluginInfoUtil.buildClientMetadata())

    backendLogger.info("Connecting with streamGenerateChat, request_id: ${request.requestId}")

    val jsonifiedReq = gson.toJson(request)
    backendLogger.info("Generate Stream Chat request: $jsonifiedReq")

    // flowOn moves the request and the stream reading to the IO dispatcher, while the collector
    // keeps its own context.
    return flow {
        try {
          val statement =
            ktorHttpClient.preparePost {
              url("${rootUrl}v1internal:streamGenerateChat")
              // Set Metadata headers.
              contentType(ContentType.Application.Json)
              // The token is read once per collection and is not refreshed while the stream is
              // open.
              header(io.ktor.http.HttpHeaders.Authorization, "Bearer " + Authenticator.current().oauthToken)
              // Uses the HttpRequestBuilder overload, which adds the quota header directly to the
              // Ktor request.
              setQuotaProjectIfNeeded()
              setBody(jsonifiedReq)
            }

          // execute keeps the response open only until its block returns, so emitAll must consume
          // the whole stream inside it.
          statement.execute { httpResponse ->
            val responseHeaders = HttpHeaders()
            // Copied into a google-api-client HttpHeaders so that streaming and non-streaming chat
            // return the same pair type. Every emitted element shares this one instance.
            httpResponse.headers.forEach { name, values -> responseHeaders.set(name, values) }
            emitAll(
              processResponseAsStream(
                httpResponse.bodyAsChannel().toInputStream(),
                responseHeaders,
                httpResponse.charset() ?: Charsets.UTF_8,
              )
            )
          }
        }
        catch (cancellationException: CancellationException) {
          // Rethrown untouched so that cancellation is not tracked or logged as a connection
          // failure.
          throw cancellationException
        }
        catch (e: Exception) {
          // Exceptions reaching here include transport failures and the
          // GoogleJsonResponseException that processResponseAsStream builds from an in-stream
          // error object, possibly after some elements have already been emitted.
          val usageTrackerService = service<UsageTrackerService>()
          usageTrackerService.trackConversationOfferedPartialStartFailure(e)

          Logger.getInstance(FlowCollector::class.java)
            .warn("Failed to establish connection with streamGenerateChat", e)

          val gjrException = e as? GoogleJsonResponseException

          val traceId = gjrException?.headers?.let { TrackingEvent.getTraceId(it) } ?: "none"

          backendLogger.warn("Connection with streamGenerateChat failed, trace ID: $traceId", e)

          // On a tier mismatch, the flow completes normally with whatever was emitted before,
          // possibly nothing.
          if (gjrException?.status() == Status.FAILED_PRECONDITION && gjrException.details?.containsKey(USER_TIER_MISMATCH_BACKEND_MSG) == true) {
            backendLogger.warn("GenerateStreamChat failed due to user tier mismatch, refreshing tiers in background.", gjrException)
            service<UserTierService>().refreshUserTiersInBackground()
            return@flow
          }

          if (service<HealthChecker>().isLicenseEnforcementError(e)) {
            service<HealthChecker>().handleLicenseEnforcementError(e)
          }

          // Rethrown to the collector after tracking and logging.
          throw e
        }
      }
      .flowOn(Dispatchers.IO)
  }

  /** Parses a streamed JSON array of chat responses read from the given input stream. */
  @VisibleForTesting
  fun processResponseAsStream(
    inputStream: InputStream,
    headers: HttpHeaders,
    charset: Charset,
    bufferSize: Int = STREAMING_CHAT_BUFFER_SIZE,
  ): Flow<Pair<GenerateChatResponse, HttpHeaders>> = flow {
    // Holds the text of the current top-level object and is cleared after each complete one.
    val objectText = StringBuilder()
    // Counts braces outside strings. A top-level object is complete when the count returns to
    // zero.
    var depth = 0
    // Braces inside string values must not change depth, so whether we are inside quotes is
    // tracked.
    var inString = false
    decodeStreamResponse(inputStream, charset, bufferSize).collect { c ->
      // Skip the array brackets, commas and whitespace between top-level objects.
      if (depth == 0 && c != '{') return@collect
      if (inString) {
        // A quote closes the string only if it is not escaped, judged from the backslashes already
        // in objectText. For example, after text ending in "a\ a '"' is escaped and inString stays
        // true.
        if (c == '"' && !nextCharacterWillBeEscaped(objectText)) inString = false
      } else {
        // At depth 0 only '{' gets past the skip above, so a new object always starts by raising
        // depth to 1.
        when (c) {
          '"' -> inString = true
          '{' -> depth++
          '}' -> depth--
        }
      }
      objectText.append(c)
      // Trace for {"x":"}"}: the '}' inside quotes is ignored while inString is true, depth stays
      // 1 until the final '}', and then all 9 chars are parsed as one object.
      if (depth == 0) {
        val json = objectText.toString()
        objectText.setLength(0)
        // GenerateChatResponse is a generic JSON map, so keys outside the model, such as error and
        // traceId, stay reachable through get.
        val chatResponse = jsonFactory.fromString(json, GenerateChatResponse::class.java)
        val error = chatResponse["error"]
        if (error != null) {
          // An error object ends the flow with an exception; objects before it have already been
          // emitted.
          throw buildException(error, headers, chatResponse["traceId"] as? String)
        }
        emit(chatResponse to headers)
      }
    }
  }

  /**
   * Checks if the next character will be escaped, given the text.
   *
   * Eg. with text "hel\\", a new character of 'l' would NOT be escaped (ie `['hel\\', 'l']`) but
   * with "hel\\\", a new character of '"' would be escaped (ie. `['hel\\\"']`).
   *
   * Basically, this function counts how many backslash characters there are at the end of the text.
   */
  private fun nextCharacterWillBeEscaped(text: StringBuilder): Boolean {
    var slashes = 0

    var index = text.length - 1
    while (index >= 0 && text[index] == '\\') {
      slashes++
      index--
    }

    // An odd count means the last backslash is unpaired and escapes what follows. For example, a\\
    // gives 2, so false, and a\\\ gives 3, so true.
    return slashes % 2 != 0
  }

  /**
   * Mutates the headers passed in, which are the same instance attached to every element already
   * emitted for this stream.
   */
  private fun buildException(
    errorJson: Any,
    headers: HttpHeaders,
    traceId: String?,
  ): GoogleJsonResponseException {
    // Puts the chunk's trace ID into the exception's headers, where generateStreamChat's catch
    // looks it up.
    if (!traceId.isNullOrEmpty()) {
      headers.set("x-cloudaicompanion-trace-id", traceId)
    }

    // Convert the error object into a GoogleJsonError.
    val errorString = jsonFactory.toString(errorJson)
    val error = jsonFactory.fromString(errorString, GoogleJsonError::class.java)

    // Build the exception from the error details and the response headers.
    val exceptionBuilder = HttpResponseException.Builder(error.code, error.message, headers)

    // Pass in a message so the error details and fields show up
    exceptionBuilder.message = error.toPrettyString()
    // Callers get the status from this exception through the status() helper, like for errors from
    // the generated client.
    return GoogleJsonResponseException(exceptionBuilder, error)
  }

  private fun decodeStreamResponse(
    inputStream: InputStream,
    charset: Charset,
    bufferSize: Int = STREAMING_CHAT_BUFFER_SIZE
  ): Flow<Char> = flow {
    // The reader decodes multi-byte sequences across buffer boundaries, so a character split
    // between two reads still comes out whole.
    val reader = inputStream.reader(charset)
    val buffer = CharArray(bufferSize)
    while (true) {
      val read = reader.read(buffer)
      // read returns -1 at end of stream, which ends the flow.
      if (read < 0) break
      // Only the first read chars are current; the rest of the buffer may hold chars from an
      // earlier read.
      for (i in 0 until read) emit(buffer[i])
    }
  }.flowOn(Dispatchers.IO)

  /**
   * Same pattern as generateChat: the tier is stamped, a mismatch returns an empty response, and
   * any other failure is rethrown after the license check.
   */
  override suspend fun transformCode(request: TransformCodeRequest): Pair<TransformCodeResponse, HttpHeaders> {
    if (service<FeatureFlagsService>().isUpgradeFromFreeTierEnabled()) {
      request.setTierId(service<UserTierService>().currentUserTierId)
    }

    val jsonifiedReq = gson.toJson(request)
    backendLogger.info("Transform code request: $jsonifiedReq")

    val response =
      try {
        val response = withContext(Dispatchers.IO) {
          getAIPluginPrivateClient()
            .v1internal()
            .transformCode(request)
            .setQuotaProjectIfNeeded()
            .executeUnparsed()
        }
        return response.parse<TransformCodeResponse>() to response.headers
      }
      catch (e: Exception) {
        e
      }

    val exception = response as? GoogleJsonResponseException
    if (exception?.status() == Status.FAILED_PRECONDITION && exception.details?.containsKey(USER_TIER_MISMATCH_BACKEND_MSG) == true) {
      backendLogger.warn("TransformCode failed due to user tier mismatch, refreshing tiers in background.", exception)
      service<UserTierService>().refreshUserTiersInBackground()
      return TransformCodeResponse() to HttpHeaders()
    }

    if (service<HealthChecker>().isLicenseEnforcementError(response)) {
      service<HealthChecker>().handleLicenseEnforcementError(response)
    }

    throw response
  }

  /**
   * Same pattern as completeCode, including resetting the completion quota on success and marking
   * it exhausted on RESOURCE_EXHAUSTED.
   */
  override suspend fun generateCode(request: GenerateCodeRequest): Pair<GenerateCodeResponse, HttpHeaders> {
    if (service<FeatureFlagsService>().isUpgradeFromFreeTierEnabled()) {
      request.setTierId(service<UserTierService>().currentUserTierId)
    }

    val jsonifiedReq = gson.toJson(request)
    backendLogger.info("Generate code request: $jsonifiedReq")

    val response =
      try {
        val response = withContext(Dispatchers.IO) {
          getAIPluginPrivateClient()
            .v1internal()
            .generateCode(request)
            .setQuotaProjectIfNeeded()
            .executeUnparsed()
        }

        // any successful generateCode API call resets the completion quota
        QuotaService.getInstance().resetCompletionQuotaLimit()
        return response.parse<GenerateCodeResponse>() to response.headers
      }

      catch (e: Exception) {
        e
      }

    val exception = response as? GoogleJsonResponseException
    if (exception?.status() == Status.FAILED_PRECONDITION && exception.details?.containsKey(USER_TIER_MISMATCH_BACKEND_MSG) == true) {
      backendLogger.warn("GenerateCode failed due to user tier mismatch, refreshing tiers in background.", exception)
      service<UserTierService>().refreshUserTiersInBackground()
      return GenerateCodeResponse() to HttpHeaders()
    }

    if (exception?.status() == Status.RESOURCE_EXHAUSTED) {
      QuotaService.getInstance().setCompletionQuotaLimitExhausted(exception)
    }

    if (service<HealthChecker>().isLicenseEnforcementError(response)) {
      service<HealthChecker>().handleLicenseEnforcementError(response)
    }

    throw response
  }

  /**
   * No failure handling; any exception from execute propagates to the caller.
   */
  override suspend fun listExperiments(): ListExperimentsResponse = withContext(Dispatchers.IO) {
    getAIPluginPrivateClient()
      .v1internal()
      .listExperiments(
        ListExperimentsRequest().setMetadata(PluginInfoUtil.buildClientMetadata())
      )
      .setQuotaProjectIfNeeded()
      .execute()
  }

  override suspend fun onboardUser(request: OnboardUserRequest): OnboardUserResponse {
    // Started before the first request, so every reported duration counts from the start of
    // onboarding, including polling.
    val onboardUserStopwatch = Stopwatch.createStarted()
    val operation =
      withContext(Dispatchers.IO) {
        val operation =
          try {
            getAIPluginPrivateClient()
              .v1internal()
              .onboardUser(request.setMetadata(PluginInfoUtil.buildClientMetadata()))
              .setQuotaProjectIfNeeded()
              .execute()
          }
          catch (e: Exception) {
            val traceId = (e as? GoogleJsonResponseException)?.headers?.let { TrackingEvent.getTraceId(it) } ?: "none"
            backendLogger.warn("OnboardUser Failed, trace ID: $traceId", e)
            ijLogger.warn("OnboardUser Failed, trace ID: $traceId", e)
            // Telemetry is sent only when tier-aware onboarding is enabled; the exception is
            // rethrown either way.
            if (service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
              val elapsed = onboardUserStopwatch.elapsed()
              service<UsageTrackerService>()
                .trackOnboardingCallCompletedFailure(request.tierId, elapsed, e)
            }
            throw e
          }
        if (service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
          val elapsedDuration = onboardUserStopwatch.elapsed()
          service<UsageTrackerService>().trackOnboardingCall(request.tierId, elapsedDuration)
        }
        // Returns an operation whose done flag is true, or throws on a poll failure or timeout.
        waitForOnboardUserOperation(operation, request.tierId, onboardUserStopwatch)
      }
    try {
      // The operation's response is a generic map, so it is serialized with the operation's own
      // factory and reparsed as OnboardUserResponse.
      return operation.factory.fromString(
        operation.factory.toString(operation.response),
        OnboardUserResponse::class.java
      )
    }
    catch (e: Exception) {
      ijLogger.warn("Failed to parse OnboardUserResponse", e)
      throw e
    }
  }

  @VisibleForTesting
  inline fun <reified T> getOperationResponse(doneOperation: Operation): T {
    return doneOperation.factory.fromString(
      doneOperation.factory.toString(doneOperation.response),
      T::class.java
    )
  }

  private suspend fun waitForOnboardUserOperation(
    initialOperation: Operation,
    tierId: String,
    initialStopwatch: Stopwatch,
  ): Operation {
    val operation = initialOperation
    // If the first reply is already done, completion is tracked and no polling happens.
    if (operation.done == true) {
      if (service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
        val elapsedDuration = initialStopwatch.elapsed()
        service<UsageTrackerService>().trackOnboardingCallCompleted(tierId, elapsedDuration)
      }
      return operation
    }

    // Wait up to 10 minutes with increasing backoff, retrying up to 1 minute apart.
    val waitStartTime = Clock.System.now()
    val maxWaitTime = 10.minutes
    var exponentialWaitCount = 1
    val maxExponentialWaitTime = 1.minutes
    // The limit is checked only before each poll, so the last delay can carry the total wait past
    // ten minutes.
    while (Clock.System.now() - waitStartTime < maxWaitTime) {
      val stopwatch = Stopwatch.createStarted()
      try {
        // Polls by the initial operation's name; that name never changes between polls.
        val pollOperation = getOperation(operation.name)
        if (service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
          val elapsedDuration = stopwatch.elapsed()
          service<UsageTrackerService>().trackOnboardingCallPoll(tierId, elapsedDuration)
        }
        if (pollOperation.done == true) {
          if (service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
            val duration = initialStopwatch.elapsed()
            service<UsageTrackerService>().trackOnboardingCallCompleted(tierId, duration)
          }
          return pollOperation
        }
      } catch (exception: Exception) {
        backendLogger.warn("GetOperation Failed", exception)
        ijLogger.warn("GetOperation Failed", exception)
        if (service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
          service<UsageTrackerService>()
            .trackOnboardingCallCompletedFailure(tierId, stopwatch.elapsed(), exception)
        }
        throw exception
      }
      // Delay grows as count squared times 5 seconds: 5s, 20s, 45s, then 80s capped to 60s, and
      // 60s from then on. This gives about a dozen polls in ten minutes.
      delay(
        minOf((exponentialWaitCount * exponentialWaitCount * 5).seconds, maxExponentialWaitTime)
      )
      exponentialWaitCount++
    }
    throw TimeoutException("Operation ${operation.name} timed out after $maxWaitTime")
  }

  override suspend fun recordCodeAssistMetrics(request: RecordCodeAssistMetricsRequest) {
    // The response is discarded; failures propagate.
    withContext(Dispatchers.IO) {
      getAIPluginPrivateClient()
        .v1internal()
        .recordCodeAssistMetrics(request.setMetadata(PluginInfoUtil.buildClientMetadata()))
        .setQuotaProjectIfNeeded()
        .execute()
    }
  }

  /**
   * Adds client metadata to the caller's request object before sending it.
   */
  override suspend fun loadCodeAssist(request: LoadCodeAssistRequest): LoadCodeAssistResponse = withContext(Dispatchers.IO) {
    getAIPluginPrivateClient()
      .v1internal()
      .loadCodeAssist(request.setMetadata(PluginInfoUtil.buildClientMetadata()))
      .setQuotaProjectIfNeeded()
      .execute()
  }

  private suspend fun getOperation(name: String): Operation = withContext(Dispatchers.IO) {
    // Uses the operations resource instead of v1internal, with the same auth and quota header.
    getAIPluginPrivateClient().operations().get(name).setQuotaProjectIfNeeded().execute()
  }

  override suspend fun getUserSettings(projectName: String?): CodeAssistGlobalUserSettingResponse = withContext(Dispatchers.IO) {
    getAIPluginPrivateClient()
      .v1internal()
      .codeAssistGlobalUserSetting
      .setCloudaicompanionProject(projectName)
      .setQuotaProjectIfNeeded()
      .execute()
  }

  override suspend fun setUserSettings(
    request: SetCodeAssistGlobalUserSettingRequest,
  ): CodeAssistGlobalUserSettingResponse = withContext(Dispatchers.IO) {
    getAIPluginPrivateClient()
      .v1internal()
      .setCodeAssistGlobalUserSetting(request)
      .setQuotaProjectIfNeeded()
      .execute()
  }

  override suspend fun listRemoteRepositories(projectName: String): ListRemoteRepositoriesResponse {
    try {
      // The presence of the page token signals we have more pages to retrieve.
      var pageToken = ""
      val pages = mutableListOf<ListRemoteRepositoriesResponse>()
      do {
        val res = withContext(Dispatchers.IO) {
          getAIPluginPrivateClient()
            .v1internal()
            .listRemoteRepositories()
            .setProject(projectName)
            .setPageToken(pageToken)
            .setQuotaProjectIfNeeded()
            .execute()
        }

        // A null or empty next token ends the loop.
        pageToken = res.nextPageToken ?: ""
        pages.add(res)
      } while (pageToken.isNotEmpty())

      // Repositories are joined in page order, and pages with a null list add nothing.
      val repositories = pages.flatMap { it.repositories.orEmpty() }

      // Use the 'scmSystems' of the first page that has a non-empty list.
      val scmSystems =
        pages.map { it.scmSystems.orEmpty() }.firstOrNull { it.isNotEmpty() } ?: emptyList()

      return ListRemoteRepositoriesResponse().setScmSystems(scmSystems).setRepositories(repositories)
    }
    catch (e: Exception) {
      backendLogger.warn("Failed to list remote repositories", e)
      ijLogger.warn("Failed to list remote repositories", e)
      throw e
    }
  }

  override suspend fun listModelConfigs(
    request: ListModelConfigsRequest,
  ): ListModelConfigsResponse {
    val jsonifiedReq = gson.toJson(request)
    backendLogger.info("ListModelConfigs request: $jsonifiedReq")
    // Logs the response as JSON after a successful call; a failure skips this log.
    return withContext(Dispatchers.IO) {
        getAIPluginPrivateClient()
          .v1internal()
          .listModelConfigs(request.setMetadata(PluginInfoUtil.buildClientMetadata()))
          .setQuotaProjectIfNeeded()
          .execute()
      }
      .also {
        val jsonifiedRes = gson.toJson(it)
        backendLogger.info("ListModelConfigs response: $jsonifiedRes")
      }
  }

  private fun createRequestInitializer(): HttpRequestInitializer {
    return HttpRequestInitializer { httpRequest ->
      httpRequest.interceptor = HttpExecuteInterceptor { request ->
        val auth = Authenticator.current()
        val token = auth.oauthToken
        request.headers.setAuthorization("Bearer $token")
      }
      // In google-http-client, zero means an infinite connect and read timeout.
      httpRequest.connectTimeout = 0
      httpRequest.readTimeout = 0
    }
  }

  /**
   * If running with a localhost backend with local CCPA and the GEMINI_LOCAL_CCPA env var is set,
   * set the quota project to the configured CAI project ID.
   */
  private fun <T : AbstractGoogleJsonClientRequest<*>> T.setQuotaProjectIfNeeded(): T {
    // The header is added only when the helper returns a project ID; otherwise the request is left
    // unchanged.
    getQuotaProjectForLocalCcpa()?.let { requestHeaders.set("X-Goog-User-Project", it) }
    return this
  }

  /**
   * If running with a localhost backend with local CCPA and the GEMINI_LOCAL_CCPA env var is set,
   * set the quota project to the configured CAI project ID.
   */
  private fun HttpRequestBuilder.setQuotaProjectIfNeeded() {
    getQuotaProjectForLocalCcpa()?.let { header("X-Goog-User-Project", it) }
  }

  /**
   * Return the quota project ID string to pass to the local CCPA or null if not requested or
   * appropriate.
   */
  private fun getQuotaProjectForLocalCcpa(): String? =
    if (
      runCatching { System.getenv("GEMINI_LOCAL_CCPA") == "true" }.getOrDefault(false) &&
        rootUrl.startsWith("http://localhost:")
    )
      /**
       * If the configured project ID is null, no quota header is sent.
       */
      service<CaicProjectService>().caicProjectId.value
    else null
}
