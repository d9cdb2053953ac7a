package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider
import java.net.URI
import java.net.URISyntaxException
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Implementation of the ReadUrlHandler interface.
 *
 * This class handles the logic for fetching the content of a URL. It performs the following steps:
 * 1.  Validates the provided URL string to ensure it is a valid URL format.
 * 2.  Uses an `HttpClient` to send a GET request to the validated URL.
 * 3.  Processes the HTTP response:
 *     - If the status code is 200 (OK), it returns the body of the response.
 *     - If the status code is not 200, it returns an error message.
 *     - If the request fails (e.g., due to a network issue), it returns an error message.
 *
 * @param context The tool context, providing access to user approval and other services.
 * @param args The arguments for the tool, containing the URL string.
 */
class ReadUrlHandlerImpl(
  val context: ToolContext,
  override val args: ReadUrlArgs,
) : ReadUrlHandler {
  override suspend fun handle(): Response {
    // Wait for user approval before proceeding.
    val approval =
      context.userApprovalProvider?.waitForApproval()
        ?: UserApprovalProvider.Approval.Approved
    // With no approval provider the request counts as approved and the fetch runs without asking.
    if (approval != UserApprovalProvider.Approval.Approved) {
      return Response(toolOutput = "User did not approve reading that URL.")
    }

    // Validate the URL.
    val uri =
      try {
        URI(args.url)
      } catch (e: URISyntaxException) {
        // The suffix is removed only if present, so the reason is not stated twice.
        return Response(toolOutput = "Error: Not a valid URL: ${e.message?.removeSuffix(": Not a valid URL")}")
      }

    // Create an HTTP client and send a GET request.
    val client = HttpClient.newHttpClient()
    val httpRequest =
      try {
        // The builder rejects schemes other than http and https with an exception, which is
        // reported as an invalid request.
        HttpRequest.newBuilder().uri(uri).GET().build()
      } catch (e: Exception) {
        return Response(toolOutput = "Error: Invalid request: ${e.message}")
      }

    return try {
      // This is a blocking send. Any failure, such as an I/O error or interruption, becomes the
      // error response below.
      val response = client.send(httpRequest, HttpResponse.BodyHandlers.ofString())
      // Return the response body if the request was successful, otherwise return an error.
      if (response.statusCode() == 200) {
        val body = response.body()
        // Long bodies are cut, so 45,000 characters become the first 30,000 followed by "\n
        // <truncated>".
        if (body.length > 30_000) {
          Response("${body.take(30_000)}\n <truncated>")
        } else {
          Response(body)
        }
      } else {
        // Every code other than 200 lands here, including redirects, which the default client does
        // not follow.
        Response(toolOutput = "The URL request resulted in an error with status code ${response.statusCode()}")
      }
    } catch (e: Exception) {
      Response(toolOutput = "The URL request resulted in an error: ${e.message}")
    }
  }
}
