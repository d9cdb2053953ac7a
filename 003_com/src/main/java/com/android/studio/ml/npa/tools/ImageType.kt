/*
 * Lists two image categories, APP_RESOURCE and MOCKUPS, with no behavior.
 */
package com.android.studio.ml.npa.tools

public enum class ImageType {
  APP_RESOURCE,
  MOCKUPS
}
