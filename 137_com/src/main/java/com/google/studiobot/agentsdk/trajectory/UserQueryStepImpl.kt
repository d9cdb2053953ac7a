/*
 * User query step holding only text, with the default query type, no blobs or payloads, and a
 * toString that shows the text.
 */
package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.data.Blob

class UserQueryStepImpl(
    override val text: String,
) : CompressibleStep(), InputStep, UserQueryStep {
    override val type: StepType = StepType.USER_QUERY
    override val queryType: UserQueryType = UserQueryType.DEFAULT
    override val blobs: List<Blob> = emptyList()
    override val payloads: List<UserQueryStep.UserQueryPayload> = emptyList()
    override fun toString(): String = "UserQueryStep($text)"
}
