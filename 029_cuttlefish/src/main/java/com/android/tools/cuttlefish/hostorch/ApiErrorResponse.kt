/*
 * Holds an error string and its details, both required.
 */
package com.android.tools.cuttlefish.hostorch

data class ApiErrorResponse(
    val error: String,
    val details: String
)
