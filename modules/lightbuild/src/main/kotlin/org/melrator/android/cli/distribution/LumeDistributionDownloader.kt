package org.melrator.android.cli.distribution

/** Fetches a Lightbuild distribution of the given version; true when it was installed. */
fun interface LumeDistributionDownloader {
  fun download(version: String): Boolean
}
