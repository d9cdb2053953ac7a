// Stand-in for the Cloud tools library's API endpoint type: a service's default root URL and the setting
// (a -D system property) that overrides it.
package com.google.cloud.tools.intellij.service

interface ApiEndpoint {
  val defaultRootUrl: String
  val overrideProperty: String
}
