/*
 * Builds dotted string tags for Journeys Editor elements by nesting private base prefixes. For
 * example, Action.ContextMenu.button resolves to "JourneysEditor.action.contextMenu.button".
 */
package com.android.studio.ml.journeys.view.compose

object JourneysEditorLayoutTags {
  private const val base = "JourneysEditor"

  object Editor {
    /**
     * The outer base is named through its object because the unqualified base here is this
     * object's own.
     */
    private const val base = "${JourneysEditorLayoutTags.base}.editor"
    const val title = "$base.title"
    const val description = "$base.description"
    const val toolbar = "$base.toolbar"
    const val warningBanner = "$base.warningBanner"
    const val loadingSpinner = "$base.loadingSpinner"
    const val actions = "$base.actions"
    const val addNewButton = "$base.addNewButton"
  }

  object Action {
    private const val base = "${JourneysEditorLayoutTags.base}.action"
    const val root = "$base.root"
    const val dragAndDrop = "$base.dragAndDrop"
    const val testResult = "$base.testResult"
    const val textInput = "$base.textInput"

    object ContextMenu {
      /**
       * Action.base is private, but ContextMenu can read it because it is nested inside Action.
       */
      private const val base = "${Action.base}.contextMenu"
      const val button = "$base.button"
      const val popUp = "$base.popUp"
    }
  }
}
