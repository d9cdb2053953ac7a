package com.android.studio.ml

/** How a model provider's citations are shown with an answer. */
interface CitationHandler

/** Shows the citations as they came. */
object NoOpCitationHandler : CitationHandler
