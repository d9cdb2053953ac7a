/*
 * Carries a name string and a done flag, both required.
 */
package com.android.tools.cuttlefish.hostorch

data class ApiSuccessResponse(
    val name: String,
    val done: Boolean,
)
