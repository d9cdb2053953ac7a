/*
 * Wraps the list of CVD records held under the cvds field.
 */
package com.android.tools.cuttlefish.hostorch

data class CVDResponse(
    val cvds : List<CVD>
)
