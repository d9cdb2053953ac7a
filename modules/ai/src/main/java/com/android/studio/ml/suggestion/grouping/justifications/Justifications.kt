package com.android.studio.ml.suggestion.grouping.justifications

import com.android.studio.ml.suggestion.grouping.LineLevelChange.Signature
import com.android.studio.ml.suggestion.grouping.SingleLineGroupingJustification

/** Lines that gain the same text at their start. */
internal object PrefixAddition : SingleLineGroupingJustification() {
  override fun areSimilar(first: Signature, second: Signature) =
    second.commonPrefix.isEmpty() && second.removed.isEmpty() && second.added.isNotEmpty() && second.added == first.added
}

/** Lines that lose the same text at their start. */
internal object PrefixRemoval : SingleLineGroupingJustification() {
  override fun areSimilar(first: Signature, second: Signature) =
    second.commonPrefix.isEmpty() && second.added.isEmpty() && second.removed.isNotEmpty() && second.removed == first.removed
}

/** Lines that gain the same text at their end. */
internal object SuffixAddition : SingleLineGroupingJustification() {
  override fun areSimilar(first: Signature, second: Signature) =
    second.commonSuffix.isEmpty() && second.removed.isEmpty() && second.added.isNotEmpty() && second.added == first.added
}

/** Lines that lose the same text at their end. */
internal object SuffixRemoval : SingleLineGroupingJustification() {
  override fun areSimilar(first: Signature, second: Signature) =
    second.commonSuffix.isEmpty() && second.added.isEmpty() && second.removed.isNotEmpty() && second.removed == first.removed
}

/** Lines where the same text is put in place of the same text. */
internal object IdenticalSubstitution : SingleLineGroupingJustification() {
  override fun areSimilar(first: Signature, second: Signature) =
    second.removed.isNotEmpty() && second.added.isNotEmpty() && second.removed == first.removed && second.added == first.added
}
