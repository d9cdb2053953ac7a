/*
 * Exposes a tool that turns symbol arguments into a URL and returns the downloaded icon source as
 * text. The tool class only supplies its name, display strings and a fresh Handler for each call.
 * Handler.handle checks the arguments, calls the companion's buildUrl, then fetches the body on
 * the IO dispatcher. Successes and failures both come back as Response values, and only
 * cancellation escapes as an exception.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.util.io.HttpRequests
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@ToolDescription(
  summary = "Downloads the definition for a Google Material Symbol.",
  description = "This tool constructs the URL and downloads the definition for a Google Material " +
          "Symbol based on the provided settings, size, name, and extension.",
  examples = []
)
@ToolResult(description = "The content of the downloaded icon definition (Kotlin or XML).")
class DownloadMaterialSymbolTool : Tool<DownloadMaterialSymbolArgs> {

    override val name: String = TOOL_NAME

    override fun getRunningDisplayText(args: DownloadMaterialSymbolArgs): String {
        return "Downloading Material Symbol ${args.name}..."
    }

    override fun getCompletedDisplayText(args: DownloadMaterialSymbolArgs): String {
        return "Downloaded Material Symbol ${args.name}"
    }

    override fun createHandler(
        context: ToolContext,
        args: DownloadMaterialSymbolArgs
    ): ToolHandler {
        return Handler(args)
    }

    companion object {
        const val TOOL_NAME = "download_material_symbol_tool"

        /**
         * Joins the base, a fixed path, the optional settings, the size and the name with its
         * extension. For example, settings "FILL@1", size 24, name "home" and ext "kt" give a path
         * ending in Google+Symbols:FILL@1/24dp/home.kt.
         */
        internal fun buildUrl(args: DownloadMaterialSymbolArgs): String {
            // Blank settings add nothing, and a leading colon is added when it is missing, so
            // "FILL@1" and ":FILL@1" give the same URL.
            val settingsPart = if (args.settings.isNotBlank()) {
                if (args.settings.startsWith(":")) args.settings else ":${args.settings}"
            } else {
                ""
            }

            // The base is read from the material.symbols.base.url system property on each call, so
            // setting it redirects later requests. A trailing slash on the base would double up
            // with the path's leading slash.
            return System.getProperty("material.symbols.base.url", "https://fonts.gstatic.com") + "/render/v1/Google+Symbols" +
                    "$settingsPart/${args.size}dp/${args.name}.${args.ext}"
        }
    }

    /**
     * The Handler for the DownloadMaterialSymbolTool.
     */
    class Handler(
        private val args: DownloadMaterialSymbolArgs,
    ) : ToolHandler {

        /**
         * Arguments are checked before any network call. Every failure other than cancellation
         * becomes Response.error instead of a thrown exception.
         */
        override suspend fun handle(): Response {
            // Input validation
            if (args.size <= 0) {
                return Response.error(
                    "Invalid size: ${args.size}",
                    Response.ToolExecutionStatus.INVALID_ARGUMENTS
                )
            }
            if (args.name.isBlank()) {
                return Response.error(
                    "Name cannot be blank",
                    Response.ToolExecutionStatus.INVALID_ARGUMENTS
                )
            }
            // The comparison is exact and case-sensitive, so "KT" or ".kt" is rejected.
            if (args.ext != "kt" && args.ext != "xml") {
                return Response.error(
                    "Invalid extension: ${args.ext}. Must be 'kt' or 'xml'",
                    Response.ToolExecutionStatus.INVALID_ARGUMENTS
                )
            }

            val url = DownloadMaterialSymbolTool.buildUrl(args)
            return try {
                // Perform network request on IO dispatcher
                val responseBody = withContext(Dispatchers.IO) {
                    // The blocking read runs on the IO dispatcher rather than the caller's, and
                    // the whole body comes back as one string.
                    HttpRequests.request(url).readString(null)
                }
                Response.success(responseBody)
            } catch (e: HttpRequests.HttpStatusException) {
                val statusCode = e.statusCode
                val errorMessage = "The URL request resulted in an error with status code $statusCode for URL: $url"
                // A 404 gets a short message without the URL. Every other status reports its code
                // and the URL, and both cases use INVALID_URL.
                if (statusCode == 404) {
                    Response.error(
                        "Icon not found at the generated URL.",
                        Response.ToolExecutionStatus.INVALID_URL
                    )
                } else {
                    Response.error(
                        errorMessage,
                        Response.ToolExecutionStatus.INVALID_URL
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates. This catch must stay ahead of the
                // generic Exception catch, which would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                // Any other failure, such as an I/O error, is reported with its message under the
                // same INVALID_URL status.
                Response.error(
                    "The URL request resulted in an error: ${e.message}",
                    Response.ToolExecutionStatus.INVALID_URL
                )
            }
        }
    }
}
