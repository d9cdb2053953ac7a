/*
 * Holds one model's display name, its identifier and an enabled flag that defaults to true.
 */
package com.android.studio.ml.templates.modelproviders.data

data class ModelDetails(val name: String, val identifier: String, var enabled: Boolean = true)
