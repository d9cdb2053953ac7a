// Stand-in for the IntelliJ Platform's com.intellij.util.io path helpers (PathKt).
@file:JvmName("PathKt")

package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

/** Creates this folder and its missing parents; returns it. */
fun Path.createDirectories(): Path = Files.createDirectories(this)
