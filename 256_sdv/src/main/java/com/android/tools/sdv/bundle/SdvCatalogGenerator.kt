/*
 * Defines how a bundle config is written as catalog files into a given directory.
 */
package com.android.tools.sdv.bundle

import java.nio.file.Path

interface SdvCatalogGenerator {
  fun generateCatalog(config: NewServiceBundleConfig, catalogDir: Path)
}
