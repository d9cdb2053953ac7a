package com.android.studio.ml

/**
 * Represents a citation that is associated with a particular prompt.
 *
 * @param filepath  human-readable string reference. This will usually be a relative path, short,
 * for example: `fragment/util/MyUtil.java`.
 * @param repositoryUri  URI pointing to a specific repository resource, e.g.:
 * `google3/third_party/java... (123abc)`.
 */
data class PromptCitationUri(val filepath: String, val repositoryUri: String?)
