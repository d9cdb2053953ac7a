/*
 * Supplies product branding values through an extension point, and callers read them from the
 * first registered provider via the companion's instance.
 */
package com.android.studio.ml

import com.intellij.openapi.extensions.ExtensionPointName

interface ProductBrandingProvider {

  val isPreview: Boolean

  val productName: String

  val chatWelcomeMessage: String

  val sampleQueries: List<String>

  val documentationUrl: String

  val completionStatusProductPrefix: String

  companion object {
    val EP_NAME = ExtensionPointName.create<ProductBrandingProvider>("com.android.sml.productBrandingProvider")

    /**
     * Looked up again on each read, and first() throws when no provider is registered.
     */
    val instance : ProductBrandingProvider
      get() =  EP_NAME.extensionList.first()
  }
}
