/*
 * Signals a failed Lightbuild build and keeps its exit code.
 */
package org.melrator.android.cli

class LumeBuildFailedException(val exitCode: Int) :
    RuntimeException("Lightbuild build failed with exit code $exitCode")
