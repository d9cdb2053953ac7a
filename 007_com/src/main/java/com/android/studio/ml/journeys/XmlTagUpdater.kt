package com.android.studio.ml.journeys

import com.android.annotations.concurrency.WorkerThread
import com.intellij.openapi.application.readAndWriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.xml.DomFileElement
import com.intellij.util.xml.DomManager

/**
 * A util class for adding, modifying and updating journey file tags. Wraps and dispatches operations
 * to [readAndWriteAction] to make modifications safe.
 */
class XmlTagUpdater(private val project: Project, file: VirtualFile) {
  private val domManager: DomManager = DomManager.getDomManager(project)

  // The XmlFile corresponding to the journey file, or null if it is not an XML file
  private val xmlFile: XmlFile? = PsiManager.getInstance(project).findFile(file) as? XmlFile

  /** Add [text] to the action dom as an action tag. */
  @WorkerThread
  suspend fun addNewActionToFile(text: String) = readAndWriteAction {
    // If the file is not XML or has no journey root or actions element, nothing is written and
    // null is the result.
    val actionsDom = getActionsDom() ?: return@readAndWriteAction value(null)
    writeCommandAction(project, "Adding action $text") {
        val newAction = actionsDom.addAction()
        newAction.value = text
      }
  }

  /**
   * Sets [text] on the first `<action>` tag after the last one with a non-blank text value, or on
   * the first tag if all are blank. Adds a new action to the end of the document if there is no such
   * tag.
   */
  @WorkerThread
  suspend fun updateEmptyOrAddNewActionToFile(text: String) = readAndWriteAction {
    val actionsDom = getActionsDom() ?: return@readAndWriteAction value(null)
    writeCommandAction(project, "Updating or adding action $text") {
        val reversedActions = actionsDom.items.reversed()
        val index = reversedActions.indexOfFirst { !it.value.isBlank() }
        // An index of 0 means the last action already has a text value, so a new one is appended.
        if (index == 0 || reversedActions.isEmpty()) {
          actionsDom.addAction().value = text
        } else {
          // Example: items [a, b, "", ""] reverse to ["", "", b, a], and b is found at 2, so 4 - 2
          // = 2 sets the first blank after b. If every item is blank, the index is -1 and item 0
          // is set.
          actionsDom.items[if (index < 0) 0 else reversedActions.size - index].value = text
        }
      }
  }

  /** Insert a new empty action tag at [index] position. */
  @WorkerThread
  suspend fun addNewActionToFileAt(index: Int) = readAndWriteAction {
    val actionsDom = getActionsDom() ?: return@readAndWriteAction value(null)
    writeCommandAction(project, "Adding action at $index") {
        val newAction = actionsDom.addAction(index)
        newAction.value = ""
      }
  }

  /** Update the `<action>` tag value at [row] to have text value of [text]. */
  @WorkerThread
  suspend fun updateActionTagValue(row: Int, text: String) = readAndWriteAction {
    val actionsDom = getActionsDom() ?: return@readAndWriteAction value(null)
    // The item is read before the write command starts, so a row outside the current items throws
    // before anything is edited.
    val item = actionsDom.items[row]
    writeCommandAction(project, "Setting value of ${item.value}") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        item.value = text
      }
  }

  /** Update the `<description>` tag text value to be [text]. */
  @WorkerThread
  suspend fun updateDescription(text: String) = readAndWriteAction {
    val descriptionDom = getDescriptionDom() ?: return@readAndWriteAction value(null)
    writeCommandAction(project, "Setting value of ${descriptionDom.value}") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        descriptionDom.value = text
      }
  }

  /** Update the `<journey>` tag `name` attribute to be [text]. */
  @WorkerThread
  suspend fun updateJourneyName(text: String) = readAndWriteAction {
    val rootDom = getRootDom() ?: return@readAndWriteAction value(null)
    writeCommandAction(project, "Setting attribute of ${rootDom.name}") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        rootDom.name.value = text
      }
  }

  /** Remove the `<action>` tag located at [row]. */
  @WorkerThread
  suspend fun removeAction(row: Int) = readAndWriteAction {
    val actionsDom = getActionsDom() ?: return@readAndWriteAction value(null)
    // Deleting happens through undefine, so a row outside the current items throws before the
    // command runs.
    val action = actionsDom.items[row]
    writeCommandAction(project, "Deleting action ${action.value}") {
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        action.undefine()
      }
  }

  /** Move the `<action>` tag at [currentIndex] to [newIndex]. */
  @WorkerThread
  suspend fun moveAction(currentIndex: Int, newIndex: Int) = readAndWriteAction {
    val xmlTagTransform = getActionsDom() ?: return@readAndWriteAction value(null)
    writeCommandAction(project, "Moving Action") {
        // Marking the command global makes the edit undoable beyond this file's text document.
        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
        val oldTagValue = xmlTagTransform.items[currentIndex].value
        // newIndex counts positions after this tag is removed. Moving item 0 of three to index 2
        // puts it last.
        xmlTagTransform.items[currentIndex].undefine()
        xmlTagTransform.addAction(newIndex).value = oldTagValue
      }
  }

  /** Returns the root [JourneyDomElement] to read and write tags. */
  private fun getRootDom(): JourneyDomElement? {
    return xmlFile?.let {
      val journeyDomFileElement: DomFileElement<JourneyDomElement>? =
        domManager.getFileElement(it, JourneyDomElement::class.java)
      journeyDomFileElement?.rootElement
    }
  }

  /** Returns [DescriptionDomElement] to read and update the `<description>` tag. */
  private fun getDescriptionDom(): DescriptionDomElement? {
    return getRootDom()?.description
  }

  /** Returns [ActionsDomElement] to read and update all the `<action>` tags. */
  private fun getActionsDom(): ActionsDomElement? {
    return getRootDom()?.actions
  }
}
