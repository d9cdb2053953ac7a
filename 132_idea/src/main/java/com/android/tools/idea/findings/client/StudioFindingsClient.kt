package com.android.tools.idea.findings.client

import com.android.tools.idea.findings.model.AffectedScope
import com.android.tools.idea.findings.model.AppFinding
import com.android.tools.idea.findings.model.DeviceInfo
import com.android.tools.idea.findings.model.FindingContext
import com.android.tools.idea.findings.model.StackTrace
import com.android.tools.idea.findings.model.VisualEvidence
import com.android.tools.idea.findings.model.getFindingDescription
import com.android.tools.idea.findings.model.getFindingDisplayName
import com.android.tools.idea.findings.model.toDomain as toFindingSeverity
import com.android.tools.idea.findings.model.toFindingCategory
import com.android.tools.idea.flags.StudioFlags
import com.google.play.androidpublisher.v3.Finding
import com.google.play.androidpublisher.v3.FindingData
import com.google.play.androidpublisher.v3.InAppLocation
import com.google.play.androidpublisher.v3.LargeScreensDeviceInfo
import com.google.protobuf.util.JsonFormat
import com.intellij.openapi.diagnostic.Logger

private val LOG = Logger.getInstance(StudioFindingsClient::class.java)

/**
 * The when lists both enum values with no else branch, so a new endpoint value will not compile
 * until it is mapped here.
 */
internal val StudioFlags.PlayFindingsEndpoint.url: String
    get() =
        when (this) {
            StudioFlags.PlayFindingsEndpoint.PRODUCTION -> "https://androidpublisher.googleapis.com"
            StudioFlags.PlayFindingsEndpoint.STAGING -> "https://staging-androidpublisher.sandbox.googleapis.com"
        }

// Converts the proto to a domain object, and extracts type-specific data into a separate
// abstraction.
internal fun Finding.toDomain(): AppFinding {
  // Passing null rather than the proto's default message lets the name and description helpers and
  // the context step tell an absent payload apart.
  val findingData = if (hasFindingData()) findingData else null

  // Raw JSON of the proto; falls back to an empty string if printing fails.
  val findingContent =
    runCatching { JsonFormat.printer().omittingInsignificantWhitespace().print(this) }
      .getOrDefault("")

  // A null description becomes an empty string. Locations of unknown type are dropped, so three
  // locations with one unknown give two scopes.
  return AppFinding(
    name = name,
    category = findingType.toFindingCategory(),
    severity = findingSeverity.toFindingSeverity(),
    displayName = getFindingDisplayName(findingType, findingData),
    description = getFindingDescription(findingType, findingData).orEmpty(),
    affectedScopes = inAppLocationsList.mapNotNull { it.toDomain() },
    context = findingData?.toFindingContext() ?: FindingContext.EMPTY,
    sourceDataJsonPayload = findingContent,
  )
}

/**
 * In both layout cases, a non-blank screenshot URL becomes a one-element evidence list and a blank
 * URL gives an empty list. The crash case carries the stack trace instead, and only when it is
 * non-blank. Device info is mapped only when present. Any other case, including an unset one,
 * yields EMPTY.
 */
private fun FindingData.toFindingContext(): FindingContext =
  when (dataTypeCase) {
    FindingData.DataTypeCase.LARGE_SCREENS_LAYOUT -> {
      val data = largeScreensLayout
      FindingContext(
        visualEvidences =
          data.screenshotFifeUrl.takeIf { it.isNotBlank() }?.let { listOf(VisualEvidence(it)) }
            ?: emptyList(),
        deviceInfo =
          if (data.hasDeviceInfo()) data.deviceInfo.toDomain() else null, // Populate device info
      )
    }
    FindingData.DataTypeCase.LARGE_SCREENS_VISUAL -> {
      val data = largeScreensVisual
      FindingContext(
        visualEvidences =
          data.screenshotFifeUrl.takeIf { it.isNotBlank() }?.let { listOf(VisualEvidence(it)) }
            ?: emptyList(),
        deviceInfo =
          if (data.hasDeviceInfo()) data.deviceInfo.toDomain() else null, // Populate device info
      )
    }
    FindingData.DataTypeCase.LARGE_SCREENS_CRASH -> {
      val data = largeScreensCrash
      FindingContext(
        stackTrace = data.stackTrace.takeIf { it.isNotBlank() }?.let { StackTrace(it) },
        deviceInfo =
          if (data.hasDeviceInfo()) data.deviceInfo.toDomain() else null, // Populate device info
      )
    }
    else -> FindingContext.EMPTY
  }

private fun LargeScreensDeviceInfo.toDomain(): DeviceInfo {
  return DeviceInfo(
    brandName = this.deviceBrandName,
    deviceModel = this.deviceModel,
    androidVersion = this.androidVersion,
    apiLevel = this.androidSdkVersion,
  )
}

private fun InAppLocation.toDomain(): AffectedScope? {
  return when (locationTypeCase) {
    InAppLocation.LocationTypeCase.ARTIFACT -> AffectedScope.Artifact(artifact.versionCode)
    InAppLocation.LocationTypeCase.RELEASE -> AffectedScope.Release(release.releaseName)
    else -> {
      LOG.warn("Encountered unknown location type: ${locationTypeCase}")
      null
    }
  }
}

/**
 * Reads the findings of the signed-in user's apps from the Play Developer API at [baseUrl] (the setting
 * `play.findings.url`, else the endpoint flag's server).
 */
class StudioFindingsClient(
  private val baseUrl: String = System.getProperty("play.findings.url") ?: StudioFlags.PLAY_FINDINGS_ENDPOINT.get().url,
) {
  /**
   * A single client is reused for every request made by this instance.
   */
  private val http = java.net.http.HttpClient.newHttpClient()

  /** The package names of the apps whose findings can be read. */
  suspend fun listApps(): List<String> {
    // The body must be a JSON object. A missing applications array yields an empty list, and each
    // element is read as a string.
    val json = com.google.gson.JsonParser.parseString(get("/androidpublisher/v3/applications")).asJsonObject
    return json.getAsJsonArray("applications")?.map { it.asString }.orEmpty()
  }

  /** The findings of the app [packageName]. */
  suspend fun listFindings(packageName: String): List<AppFinding> {
    val response = com.google.play.androidpublisher.v3.ListFindingsResponse.newBuilder()
    // Unknown JSON fields are skipped rather than failing the parse, but malformed JSON still
    // makes merge throw.
    JsonFormat.parser().ignoringUnknownFields().merge(get("/androidpublisher/v3/applications/$packageName/findings"), response)
    return response.findingsList.map { it.toDomain() }
  }

  /**
   * The blocking send runs on Dispatchers.IO so the calling coroutine's thread is not held.
   * Trimming the trailing slash keeps a base ending in "/" from producing a double slash before
   * the path.
   */
  private suspend fun get(path: String): String = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    val request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(baseUrl.trimEnd('/') + path)).GET().build()
    val response = http.send(request, java.net.http.HttpResponse.BodyHandlers.ofString())
    // Only status 200 counts as success, so any other code, even another 2xx, throws. The message
    // comes from error.message in a JSON body, else a generic text such as "Play API answered 404
    // for /androidpublisher/v3/applications".
    if (response.statusCode() != 200) {
      val message = runCatching {
        com.google.gson.JsonParser.parseString(response.body()).asJsonObject.getAsJsonObject("error").get("message").asString
      }.getOrNull()
      throw java.io.IOException(message ?: "Play API answered ${response.statusCode()} for $path")
    }
    response.body()
  }
}
