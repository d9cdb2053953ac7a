// Stand-in for the Cloud tools library's ApiEndpointOverride: the root URL to call a service at, its override setting
// (-D<overrideProperty>=http://127.0.0.1:<port>/) when set, else its default; always ending in a slash.
package com.google.cloud.tools.intellij.service

class ApiEndpointOverride {
  fun getRootUrl(endpoint: ApiEndpoint): String {
    val url = System.getProperty(endpoint.overrideProperty)?.takeIf { it.isNotBlank() } ?: endpoint.defaultRootUrl
    return if (url.endsWith("/")) url else "$url/"
  }
}
