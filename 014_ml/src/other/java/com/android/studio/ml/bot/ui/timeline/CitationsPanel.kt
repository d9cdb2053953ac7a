/*
 * Keeps citations in a set that preserves insertion order and renders them in a selectable text
 * pane as an HTML bullet list of links. Only web citations with a non-empty URL become list items.
 * The list sits under a header row that holds a title and an expand/collapse hyperlink. Appending,
 * clearing, clicking the hyperlink and look-and-feel changes all lead to renderCitations, which
 * rebuilds the text, the link label and its chevron from the set and the isExpanded flag. While
 * collapsed, only the first five web citations are shown, and the toggle is visible only when
 * there are more than five.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.RoundedRectangleBorder
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.ResponsiveJBLabel
import com.android.studio.ml.util.afterLaFChanges
import com.android.tools.idea.studiobot.Citation
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.components.BorderLayoutPanel
import icons.SmlIcons

/**
 * Controller and view model of the panel that displays the citations list as a bullet point list, with a hyperlink
 * that allows the user to expand or collapse the list.
 */
internal class CitationsPanel(
  disposable: Disposable,
  onCopyWithoutSelection: () -> Unit,
) : BorderLayoutPanel() {
  /**
   * Equal citations are kept once, and first-insertion order decides which five appear while the
   * list is collapsed.
   */
  private val citations = linkedSetOf<Citation>()
  private val titleLabel: ResponsiveJBLabel =
    ResponsiveJBLabel(SmlBundle.message("sml.studiobot.citations.title")) { }.apply {
      icon = SmlIcons.Citations
      iconTextGap = JBUIScale.scale(6)
    }

  private var isExpanded = false
  /**
   * The set is still empty here, so the initial count is zero; renderCitations replaces this text
   * on every render.
   */
  private val collapseExpandLabel = HyperlinkLabel(SmlBundle.message("sml.studiobot.citations.showAll", webCitations(citations).size)).apply {
    icon = AllIcons.General.ChevronDown
    this.setIconAtRight(true)
    iconTextGap = 0
    setUseIconAsLink(true)
    addHyperlinkListener {
      // Flips the state before re-rendering, so the label and chevron then offer the opposite
      // action.
      isExpanded = !isExpanded
      renderCitations()
    }
  }

  private val topPanel = BorderLayoutPanel().apply {
    isOpaque = false
    addToCenter(titleLabel)
    addToRight(collapseExpandLabel)
  }
  private val citationsText = SelectableTextPane(onCopyWithoutSelection)

  init {
    border = CitationsBorder()
    isOpaque = false
    afterLaFChanges(disposable, ::renderCitations)
    addToTop(topPanel)
    addToBottom(citationsText)
  }

  fun appendCitations(citationUrls: Collection<Citation>) {
    // An empty collection fails with IllegalStateException; use clear to empty the list.
    check(citationUrls.isNotEmpty()) { "The citations list must not be empty" }

    citations.addAll(citationUrls)
    renderCitations()
  }

  fun clear() {
    citations.clear()
    renderCitations()
  }

  fun createUlTag(citationsToShow: Collection<Citation>): HtmlChunk.Element {
    val ul = HtmlChunk.ul()
    val htmlBuilder = HtmlBuilder()
    for (citation in citationsToShow) {
      // Skipped citations still take a place in the collapsed five, so fewer than five items can
      // appear.
      if (citation !is Citation.Web || citation.url.isNullOrEmpty()) {
        continue
      }
      // Only the visible link text gets break markers; the href keeps the raw URL so the link
      // target is unchanged.
      htmlBuilder.append(HtmlChunk.li().child(HtmlChunk.tag("a").addText(BreakMarkerInserter.insertBreakMarkersInLongTokens(citation.url!!)).attr("href", citation.url!!)))
    }
    return htmlBuilder.wrapWith(ul)
  }

  private fun webCitations(citations: Collection<Citation>): List<Citation.Web> =
    citations.mapNotNull { if(it is Citation.Web) it else null}

  private fun renderCitations() {
    // A set holding only non-web citations counts as empty: the text is cleared and the toggle is
    // hidden.
    if (webCitations(citations).isEmpty()) {
      citationsText.text = null
      collapseExpandLabel.isVisible = false
      return
    }

    // If the list is expanded, any citation should be shown, if the list is not expanded any citation beyond the first
    // MAX_NON_COLLAPSING_CITATIONS should be hidden.
    val citationsToShow = if (isExpanded) webCitations(citations) else webCitations(citations).take(MAX_NON_COLLAPSING_CITATIONS)

    val ul = createUlTag(citationsToShow)
    val htmlChunk = HtmlBuilder()
      .append(ul)
      .wrapWithHtmlBody()
    val text = htmlChunk.toString()
    // The markers are swapped for <wbr> only after serialization, because HtmlChunk text is
    // escaped and a tag added as text would not be kept.
    citationsText.text = text.replace("%%%%%break-goes-here%%%%%", "<wbr>")

    // For example, seven web citations show five while collapsed with the toggle visible; exactly
    // five hides the toggle.
    collapseExpandLabel.isVisible = webCitations(citations).size > MAX_NON_COLLAPSING_CITATIONS
    collapseExpandLabel.setHyperlinkText(
      if (isExpanded) SmlBundle.message("sml.studiobot.citations.showLess") else SmlBundle.message("sml.studiobot.citations.showAll", webCitations(citations).size)
    )
    collapseExpandLabel.icon = if (isExpanded) AllIcons.General.ChevronUp else AllIcons.General.ChevronDown
  }

  fun currentCitations(): List<Citation> {
    // Returns a copy in insertion order, including non-web citations.
    return citations.toList()
  }

  /**
   * The rounded rectangle (rounded corners on all sides)
   */
  private class CitationsBorder : RoundedRectangleBorder(
    StudioBotUi.Metrics.Timeline.Message.BotResponse.Citations.insets, StudioBotUi.Metrics.Timeline.Message.BotResponse.Citations.cornerRadius, StudioBotUi.Colors.Timeline.Message.BotResponse.Citations.background
  )

  companion object {
    /**
     * Number of citations shown while the list is collapsed.
     */
    private const val MAX_NON_COLLAPSING_CITATIONS = 5
  }
}
