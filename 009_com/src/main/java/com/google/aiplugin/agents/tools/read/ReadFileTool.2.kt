package com.google.aiplugin.agents.tools.read

/**
 * Messages for each way a file read can fail or be refused.
 */
private const val FILE_NOT_FOUND = "file not found"

private const val FILE_NOT_IN_PROJECT = "file not in project"

private const val COULD_NOT_GET_DOCUMENT = "could not get document"

private const val FILE_BLOCKED_BY_GITIGNORE = "file blocked by gitignore"

private const val FILE_BLOCKED_BY_AIEXCLUDE = "file blocked by aiexclude"

private const val USER_REJECTED = "user did not allow reading the file"
