package com.android.studio.ml.backends.local

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest

/** A client whose relative request paths resolve against [baseUrl]. */
fun createHttpClient(baseUrl: String): HttpClient =
  HttpClient(CIO) {
    expectSuccess = true
    defaultRequest { url(baseUrl.trimEnd('/') + "/") }
  }
