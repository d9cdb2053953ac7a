package com.android.studio.ml.vcs

import java.io.StringWriter

internal class FilteringPatchWriter : StringWriter() {

    /**
     * Set when a written string starts with IDEA-specific diff info;
     * everything is then skipped up to and including the next string ending with a line break.
     */
    private var skippingToEndOfLine = false

    override fun write(str: String) {
        // IDEA adds extra info to the patch, e.g. "Subsystem: " lines in the header and "<+>" lines
        // in the middle. These are left out of the written diff.
        val isStartOfIdeaAdditionalInfo = str.startsWith("IDEA additional info:")
                || str.startsWith("Subsystem: ")
                || str.startsWith("<+>")
        // The marker string itself is dropped. Skipping goes on until a later string ends with
        // '\n', and that string is dropped too.
        if (isStartOfIdeaAdditionalInfo) {
            skippingToEndOfLine = true
        } else if (str == "\n\\ No newline at end of file\n") {
            // Keep only the line break of the missing-newline marker.
            super.write("\n")
        } else if (skippingToEndOfLine) {
            // Only the final character counts. A string with a line break in the middle keeps
            // skipping active.
            if (str.lastOrNull() == '\n') {
                skippingToEndOfLine = false
            }
        } else {
            super.write(str)
        }
    }
}
