package com.google.tools.intellij.aiplugin

/** A streamed answer had a diff block without the file change that belongs to it. */
class MissingFileChangeException : Exception("The answer has a diff block without its file change.")
