package com.android.studio.ml.util

import java.io.File
import java.net.URI

/** The local file a `file:` URL names (its path decoded); a URL that is not a valid URI is taken as a path after `file:`. */
fun urlToFile(url: String): File =
  runCatching { File(URI(url)) }.getOrElse { File(url.removePrefix("file:").removePrefix("//")) }
