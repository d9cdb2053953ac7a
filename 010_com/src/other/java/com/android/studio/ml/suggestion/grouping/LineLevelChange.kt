package com.android.studio.ml.suggestion.grouping

import com.android.studio.ml.suggestion.AnchoredDiffChunk

/**
 * Sealed interface representing the change in a particular line between a pre-modification and
 * post-modification version of a sample.
 */
sealed interface LineLevelChange {
    val sourceChunk: AnchoredDiffChunk
    val lineNumber: Int
    val originalText: String
    val newText: String
    val signature: Signature

    /**
     * Signature of the modification that can be used for grouping line-level changes.
     * A signature has the following fields.
     * [commonPrefix] Common prefix between the original text and the new text.
     * [removed] Part of the original text between [commonPrefix] and [commonSuffix].
     * [added] Part of the new text between [commonPrefix] and [commonSuffix].
     * [commonSuffix] Common suffix between the original text and the new text once
     * [commonPrefix] is taken off both of them.
     * In other words,
     * [commonPrefix] + [removed] + [commonSuffix] -> original text
     * [commonPrefix] + [added] + [commonSuffix]   -> new text
     */
    data class Signature(
        val commonPrefix: String,
        val removed: String,
        val added: String,
        val commonSuffix: String
    ) {
        /**
         * Returns a signature whose [removed] and [added] parts are widened into the
         * [commonPrefix] and [commonSuffix] up to the nearest boundaries, when both
         * [removed] and [added] are non-empty; otherwise the parts are kept as they are.
         * @see BoundaryType for detailed definition of boundary.
         */
        fun toDisplaySignature() : Signature {
            val changedChunkPrefixStart = computeChangedChunkPrefixStart()
            val changedChunkSuffixEnd = computeChangedChunkSuffixEnd()
            // The tail of the prefix from the start index. For prefix "foo.bar" and start 4 this
            // is "bar", leaving "foo." as the display prefix.
            val changedChunk =
                    commonPrefix.drop(changedChunkPrefixStart)
            val changedChunkSuffix =
                    commonSuffix.take(changedChunkSuffixEnd)
            // Widening is applied only when both sides changed, so pure insertions and deletions
            // keep their exact extent.
            return Signature(
                commonPrefix = if (removed.isNotEmpty()
                         && added.isNotEmpty()
                ) commonPrefix.removeSuffix(changedChunk)
                else commonPrefix,
                commonSuffix = if (removed.isNotEmpty()
                        && added.isNotEmpty()
                ) commonSuffix.removePrefix(changedChunkSuffix)
                else commonSuffix,
                removed = if (removed.isNotEmpty()
                        && added.isNotEmpty()
                ) changedChunk + removed + changedChunkSuffix
                else removed,
                added = if (removed.isNotEmpty()
                        && added.isNotEmpty()
                ) changedChunk + added + changedChunkSuffix
                else added,
            )
        }

        /**
         * Returns the index in commonPrefix where the widened chunk starts. commonPrefix.length
         * means no widening.
         */
        private fun computeChangedChunkPrefixStart () : Int {
            if (removed.isEmpty() || added.isEmpty() || commonPrefix.isEmpty()){
                return commonPrefix.length
            }
            // A center boundary next to either changed side means the change already starts on a
            // boundary, so nothing is widened.
            if (getBoundary(commonPrefix.last(), removed.first()) == BoundaryType.CENTER_BOUNDARY) {
                return commonPrefix.length
            }
            if (getBoundary(commonPrefix.last(), added.first()) == BoundaryType.CENTER_BOUNDARY) {
                return commonPrefix.length
            }
            // Scans backwards for the nearest boundary inside the prefix. With no boundary found,
            // or a one-character prefix (empty range), it returns 0, so the whole prefix moves
            // into the changed chunk.
            for (commonPrefixIndex in (commonPrefix.length - 2) downTo 0) {
                getBoundary(
                    commonPrefix[commonPrefixIndex],
                    commonPrefix[commonPrefixIndex + 1]
                )?.let { return commonPrefixIndex + it.index }
            }
            return 0

        }

        /**
         * Returns how many leading characters of commonSuffix join the widened chunk. 0 means no
         * widening.
         */
        private fun computeChangedChunkSuffixEnd () : Int {
            if (removed.isEmpty() || added.isEmpty() || commonSuffix.isEmpty()){
                return 0
            }
            if (getBoundary(removed.last(), commonSuffix.first()) == BoundaryType.CENTER_BOUNDARY) {
                return 0
            }
            if (getBoundary(added.last(), commonSuffix.first()) == BoundaryType.CENTER_BOUNDARY) {
                return 0
            }
            val commonSuffixLastIndex = commonSuffix.length - 1
            // Scans forwards for the nearest boundary inside the suffix. With none found, or a
            // one-character suffix, it returns commonSuffix.length, so the whole suffix moves into
            // the changed chunk.
            for (commonSuffixIndex in 0 until commonSuffixLastIndex) {
                getBoundary(
                    commonSuffix[commonSuffixIndex],
                    commonSuffix[commonSuffixIndex+1]
                )?.let { return commonSuffixIndex + it.index }
            }
            return commonSuffix.length
        }
    }

    /**
     * Represents a deletion of line from a file.
     * [lineNumber] is the line number in original text which represents the
     * deletion.
     * [originalText] is the text deleted at [lineNumber].
     */
    data class Deletion(
        override val sourceChunk: AnchoredDiffChunk,
        override val lineNumber: Int,
        override val originalText: String
    ) : LineLevelChange {
        override val newText: String = ""
        /**
         * With no added part, toDisplaySignature leaves a deletion's signature unchanged.
         */
        override val signature = Signature("", originalText, "", "")
    }

    /**
     * Represents an addition of line at a file.
     * [lineNumber] is the line number which represents the addition.
     * [newText] is the text added at [lineNumber].
     */
    data class Addition(
        override val sourceChunk: AnchoredDiffChunk,
        override val lineNumber: Int,
        override val newText: String
    ) : LineLevelChange {
        override val originalText = ""
        override val signature = Signature("", "", newText, "")
    }

    /**
     * Represents a modification of line at a file.
     * [lineNumber] is the line number in original text which represents the
     * modification.
     * [originalText] is the text before modification at [lineNumber].
     * [newText] is the text that represents modification of [originalText] at
     * [lineNumber].
     */
    data class Modification(
        override val sourceChunk: AnchoredDiffChunk,
        override val lineNumber: Int,
        override val originalText: String,
        override val newText: String,
    ) : LineLevelChange {
        /**
         * @see [LineLevelChange.Signature]
         */
        override val signature by
        lazy(LazyThreadSafetyMode.PUBLICATION) {
            // PUBLICATION may run computeSignature more than once under contention. It is pure, so
            // every run gives an equal value.
            computeSignature()
        }

        private fun computeSignature(): Signature {
            val commonPrefix = originalText.commonPrefixWith(newText)
            val commonPrefixLength = commonPrefix.length
            val trimmedOriginalText = originalText.substring(commonPrefixLength)
            // The suffix is searched only after the prefix is stripped, so the two never overlap.
            // For "aa" -> "aaa" the prefix is "aa", removed is "", added is "a" and the suffix is
            // "".
            val trimmedNewText = newText.substring(commonPrefixLength)
            val commonSuffix =
                trimmedOriginalText.commonSuffixWith(trimmedNewText)
            return Signature(
                commonPrefix = commonPrefix,
                removed = trimmedOriginalText.removeSuffix(commonSuffix),
                added = trimmedNewText.removeSuffix(commonSuffix),
                commonSuffix = commonSuffix
            )
        }

        /**
         * Transforms originalChunk acc to changes in the line represented by LineLevelChange.
         */
        fun adjustAnchorForChangesWithinLine(originalAnchor: AnchoredDiffChunk): AnchoredDiffChunk {
            // Both content lists are indexed with the same lineNumber, and each must hold this
            // change's text. Otherwise require throws.
            require(originalAnchor.originalContentLines[lineNumber] == originalText)
            require(originalAnchor.newContentLines[lineNumber] == newText)
            val displaySignature = signature.toDisplaySignature()
            val anchorInSingleLine = originalAnchor.getAdjustedAnchorInSingleLine(
                lineNumber1 = lineNumber,
                commonPrefixLength1 = displaySignature.commonPrefix.length,
                modificationLength1 = displaySignature.removed.length,
                lineNumber2 = lineNumber,
                commonPrefixLength2 = displaySignature.commonPrefix.length,
                modificationLength2 = displaySignature.added.length
            )
            return anchorInSingleLine
        }
    }
}
