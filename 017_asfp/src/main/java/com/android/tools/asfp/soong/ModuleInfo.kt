/*
 * Builds Moshi name-matching options from every ModuleInfoKey JSON key, in declaration order.
 */
package com.android.tools.asfp.soong

import com.squareup.moshi.JsonReader

internal val ModuleInfoJsonKeys: JsonReader.Options =
  JsonReader.Options.of(*ModuleInfoKey.entries.map { it.key }.toTypedArray())
