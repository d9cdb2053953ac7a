/*
 * Wraps a Cuttlefish host orchestrator's HTTP API in a Ktor client that returns OperationResult
 * values instead of throwing. Create, start, stop and delete each send a first request, read an
 * operation name from its success body, then post to that operation's wait endpoint with a longer
 * per-request timeout; only the wait reply decides success. Listing devices is a single GET with
 * no wait step. Every non-200 reply goes through handleApiError to build a message; coroutine
 * cancellation is rethrown and any other exception becomes an Error carrying a stack trace. All
 * calls share one HttpClient, one Gson instance and one base URL.
 */
package com.android.tools.cuttlefish.hostorch

import com.android.tools.cuttlefish.utils.OperationResult
import com.android.tools.cuttlefish.utils.OperationResult.Error
import com.android.tools.cuttlefish.utils.OperationResult.Ok
import com.android.tools.idea.protobuf.util.JsonFormat
import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import com.google.gson.Gson
import com.intellij.openapi.diagnostic.logger
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.coroutines.cancellation.CancellationException

/**
 * The engine is passed in rather than created here, so a caller chooses the transport; host and
 * port only shape baseUrl.
 */
class KtorCuttlefishHostOrchestratorClient(
    engine: HttpClientEngine,
    host: String = CuttlefishHostOrchestrator.host,
    port: Int = CuttlefishHostOrchestrator.port,
) : CuttlefishHostOrchestratorClient {
    private val logger = logger<KtorCuttlefishHostOrchestratorClient>()

    private val client =
        HttpClient(engine) {
            // With maxRetries = 3 a request that keeps getting 503 is sent up to four times; any
            // other status, including other 5xx codes, is returned at once.
            install(HttpRequestRetry) {
                maxRetries = 3
                retryIf { _, response ->
                    response.status == HttpStatusCode.ServiceUnavailable
                }
            }
            // Installed so the per-request timeout blocks on the wait calls have a plugin to apply
            // them.
            install(HttpTimeout)
            // Non-2xx replies come back as normal responses instead of exceptions, which is why
            // each method checks the status itself.
            expectSuccess = false
        }
    private val baseUrl = "http://${host}:${port}"
    private val gson = Gson()

    override suspend fun createCVD(envSpec: CvdConfig.EnvironmentSpecification): OperationResult<CVDResponse, String> {
        try {
            // Prints the protobuf message with its JSON mapping, then embeds that text unchanged
            // under the env_config key of a hand-built wrapper object.
            val envSpecJson = JsonFormat.printer().print(envSpec)
            val requestBody = """{ "env_config": $envSpecJson }"""
            logger.debug("Create CVD json request body: $requestBody")
            val createResponse =
                client.post("$baseUrl/cvds") {
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                }

            // Only exactly 200 counts as accepted; any other status, even another 2xx, takes the
            // error path.
            if (createResponse.status != HttpStatusCode.OK) {
                val failureMessage = handleApiError(createResponse, "Failed to create Cuttlefish virtual devices (AVDs)")
                return Error(failureMessage)
            }

            // The accepted reply carries no device data; its name field is the operation id used
            // to build the wait URL.
            val createCvdResponse = gson.fromJson(createResponse.bodyAsText(), ApiSuccessResponse::class.java)
            val operationId = createCvdResponse.name

            // The wait request has no body; it blocks until the operation ends or the longer
            // timeout set below expires.
            val waitResponse =
                client.post("$baseUrl/operations/$operationId/:wait") {
                    contentType(ContentType.Application.Json)
                    timeout {
                        requestTimeoutMillis = CuttlefishHostOrchestrator.WAIT_REQUEST_TIMEOUT_MILLIS
                    }
                }

            if (waitResponse.status == HttpStatusCode.OK) {
                // Unlike start, stop and delete, create returns the wait reply's body, parsed as
                // CVDResponse.
                val waitCvdResponse = gson.fromJson(waitResponse.bodyAsText(), CVDResponse::class.java)
                return Ok(waitCvdResponse)
            } else {
                val context = "Failed while waiting for CVD creation"
                val failureMessage = handleApiError(waitResponse, context)
                return Error(failureMessage)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, such as network errors or unparseable JSON, becomes an Error carrying
            // the full stack trace instead of propagating.
            return Error("Failed to create CVDs: ${e.stackTraceToString()}")
        }
    }

    /**
     * Follows the same accept-then-wait pattern as createCVD; the group string is placed in the
     * path as given.
     */
    override suspend fun startCVDGroup(group: String): OperationResult<Unit, String> {
        try {
            val startResponse = client.post("$baseUrl/cvds/$group/:start")

            if (startResponse.status != HttpStatusCode.OK) {
                val context = "Failed to start Cuttlefish device group $group"
                val failureMessage = handleApiError(startResponse, context)
                return Error(failureMessage)
            }

            val startCvdResponse = gson.fromJson(startResponse.bodyAsText(), ApiSuccessResponse::class.java)
            val operationId = startCvdResponse.name

            val waitResponse =
                client.post("$baseUrl/operations/$operationId/:wait") {
                    contentType(ContentType.Application.Json)
                    timeout {
                        requestTimeoutMillis = CuttlefishHostOrchestrator.WAIT_REQUEST_TIMEOUT_MILLIS
                    }
                }

            if (waitResponse.status == HttpStatusCode.OK) {
                // The wait reply's body is not read; a 200 alone is enough.
                return Ok(Unit)
            } else {
                val context = "Failed while waiting for CVD group $group start"
                val failureMessage = handleApiError(waitResponse, context)
                return Error(failureMessage)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Error("Failed to start CVD group($group): ${e.stackTraceToString()}")
        }
    }

    override suspend fun stopCVDGroup(group: String): OperationResult<Unit, String> {
        try {
            // The stop request sends no body or content type, unlike the wait request that
            // follows.
            val stopResponse = client.post("$baseUrl/cvds/$group/:stop")

            if (stopResponse.status != HttpStatusCode.OK) {
                val context = "Failed to stop Cuttlefish device group $group"
                val failureMessage = handleApiError(stopResponse, context)
                return Error(failureMessage)
            }

            val stopCvdResponse = gson.fromJson(stopResponse.bodyAsText(), ApiSuccessResponse::class.java)
            val operationId = stopCvdResponse.name

            val waitResponse =
                client.post("$baseUrl/operations/$operationId/:wait") {
                    contentType(ContentType.Application.Json)
                    timeout {
                        requestTimeoutMillis = CuttlefishHostOrchestrator.WAIT_REQUEST_TIMEOUT_MILLIS
                    }
                }

            if (waitResponse.status == HttpStatusCode.OK) {
                return Ok(Unit)
            } else {
                val context = "Failed while waiting for CVD group $group stop"
                val failureMessage = handleApiError(waitResponse, context)
                return Error(failureMessage)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Error("Failed to stop CVD group($group): ${e.stackTraceToString()}")
        }
    }

    override suspend fun deleteCVDGroup(group: String): OperationResult<Unit, String> {
        try {
            // Only this first step uses HTTP DELETE; the wait that follows is still a POST to the
            // operations endpoint.
            val deleteResponse = client.delete("$baseUrl/cvds/$group")

            if (deleteResponse.status != HttpStatusCode.OK) {
                val context = "Failed to delete Cuttlefish device group $group"
                val failureMessage = handleApiError(deleteResponse, context)
                return Error(failureMessage)
            }

            val deleteCvdResponse = gson.fromJson(deleteResponse.bodyAsText(), ApiSuccessResponse::class.java)
            val operationId = deleteCvdResponse.name

            val waitResponse =
                client.post("$baseUrl/operations/$operationId/:wait") {
                    contentType(ContentType.Application.Json)
                    timeout {
                        requestTimeoutMillis = CuttlefishHostOrchestrator.WAIT_REQUEST_TIMEOUT_MILLIS
                    }
                }

            if (waitResponse.status == HttpStatusCode.OK) {
                return Ok(Unit)
            } else {
                val context = "Failed while waiting for CVD group $group delete"
                val failureMessage = handleApiError(waitResponse, context)
                return Error(failureMessage)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Error("Failed to delete CVD group($group): ${e.stackTraceToString()}")
        }
    }

    /**
     * Reads the device list directly, with no operation to wait on.
     */
    override suspend fun cvds(): OperationResult<CVDResponse, String> {
        try {
            val cvdsResponse = client.get("$baseUrl/cvds")

            if (cvdsResponse.status != HttpStatusCode.OK) {
                val failureMessage = handleApiError(cvdsResponse, "Failed to get Cuttlefish devices")
                return Error(failureMessage)
            }

            val cvdList =
                gson.fromJson(
                    cvdsResponse.bodyAsText(),
                    CVDResponse::class.java,
                )
            return Ok(cvdList)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Error("Failed to get CVDs: ${e.stackTraceToString()}")
        }
    }

    /**
     * Builds a one-line failure text from the caller's context, the HTTP status and, when it
     * parses, the server's error body; it always returns a string.
     */
    private suspend fun handleApiError(
        response: HttpResponse,
        context: String,
    ): String {
        val statusCode = response.status
        val errorMessage = StringBuilder()

        // For a 404 with context "Failed to get Cuttlefish devices" this adds "Failed to get
        // Cuttlefish devices: HTTP 404 Not Found. ".
        errorMessage.append("$context: HTTP ${statusCode.value} ${statusCode.description}. ")

        try {
            // Gson returns null for an empty body, which sends control to the elvis branch below
            // rather than the catch.
            val errorBodyResponse = gson.fromJson(response.bodyAsText(), ApiErrorResponse::class.java)
            errorBodyResponse?.let {
                errorMessage.append("API Error: ${it.error}, Message: ${it.details})")
            } ?: errorMessage.append("Could not parse error response body.")
        } catch (e: Exception) {
            // Reached when the body cannot be read or is not valid JSON, so the status part of the
            // message is kept either way.
            errorMessage.append("Could not parse error response body.")
        }

        return errorMessage.toString()
    }
}
