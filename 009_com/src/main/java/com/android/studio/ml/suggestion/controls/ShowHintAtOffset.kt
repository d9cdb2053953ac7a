package com.android.studio.ml.suggestion.controls

/** Marks a hint to be shown at a certain offset. Optionally, customize the message. */
internal class ShowHintAtOffset(val offsetSupplier: () -> Int, val hintText: String = "to accept") :
  HintKind
