/*
 * Returns the package name from ManifestReader's result, or null when that result is null.
 */
package com.android.tools.asfp.soong.graph

import java.nio.file.Path

object ManifestPackageReader {
  fun read(manifest: Path): String? = ManifestReader.read(manifest)?.packageName
}
