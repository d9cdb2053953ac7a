/*
 * Builds and drives a master-detail view of vehicle HAL property values: a filterable table on the
 * left, and on the right a detail form whose value editor switches among a text field, a boolean
 * combo, an enum combo and an INT32_VEC checkbox list. Incoming values from the owner dialog are
 * stored in entriesByKey, keyed by property and area. rebuildTablePreservingSelection then filters
 * and sorts them into tableModel, re-selects the previous key and fills the form through
 * updateDetailPanel. User edits flow back through commitTextFieldValue or the combo and checkbox
 * handlers, each of which builds a VehiclePropValue and passes it to owner.sendPropertyValue. The
 * isUpdatingSelection and isUpdatingDetailPanel flags mark programmatic widget writes so that
 * listeners skip saving. Widgets exist only after createPanel, so methods reachable earlier check
 * lateinit initialization first.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulation.control.incubating.VehiclePropConfig
import com.android.emulation.control.incubating.VehiclePropStatus
import com.android.emulation.control.incubating.VehiclePropValue
import com.android.tools.idea.streaming.StreamingBundle.message
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.CheckBoxList
import com.intellij.ui.CheckBoxListListener
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.DoubleClickListener
import com.intellij.ui.JBSplitter
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.rows
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel
import java.awt.CardLayout
import java.awt.Container
import java.awt.Dimension
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.ItemEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.util.Locale
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel
import javax.swing.event.DocumentEvent
import org.jetbrains.annotations.VisibleForTesting

/**
 * The VHAL Properties tab in the Car Data dialog.
 *
 * Shows VHAL property values and lets the user edit them.
 */
internal class VhalPropertiesTab(private val owner: CarDataDialog) {

  /**
   * Insertion-ordered store of every supported entry, including entries hidden by the search
   * filter; the table shows only a filtered, sorted copy. The key is the property plus the area,
   * so one property reported for two areas gives two rows.
   */
  private val entriesByKey = linkedMapOf<VhalPropertyKey, VhalPropertyEntry>()
  /**
   * Configs by property id, merged in by setPropertyConfigs; a later config for the same id
   * replaces the earlier one. Only isEditable reads them.
   */
  private val propConfigs = HashMap<Int, VehiclePropConfig>()
  /**
   * Set while rebuildTablePreservingSelection replaces the model and reselects a row, so the
   * table's selection listener ignores those intermediate events. The rebuild then commits and
   * refreshes the detail panel itself, once.
   */
  private var isUpdatingSelection = false

  /** Whether [updateDetailPanel] is currently writing to form widgets (to avoid saving during programmatic updates). */
  internal var isUpdatingDetailPanel = false

  /** Whether the valueField has been modified by the user since the last commit or program update. */
  internal var textFieldDirty = false

  /** The entry currently shown in the detail panel, so we only reset the text field when it actually changes. */
  internal var displayedEntry: VhalPropertyEntry? = null

  /** Which of the detail-panel value widgets is currently visible. */
  private var activeValueCard = CARD_TEXT

  /** The property whose INT32_VEC checkbox list was last populated, so it is only rebuilt when a different property is selected. */
  private var int32VecKey: VhalPropertyKey? = null

  private val tableModel = VhalPropertiesTableModel()
  /**
   * Single selection keeps exactly one entry in the detail panel. A double click on a row and
   * Enter in the table both move focus into the value editor.
   */
  private val propertiesTable: ExtendedControlsTable<VhalPropertyEntry> = ExtendedControlsTable(tableModel, "vhalPropertiesTable", message("car.data.dialog.empty.properties")).apply {
    selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
    selectionModel.addListSelectionListener { event ->
      if (!event.valueIsAdjusting && !isUpdatingSelection) {
        val selectedObject = selectedObject
        // The commit must run before updateDetailPanel. At this point displayedEntry still holds
        // the old property, so a pending text edit is written to the property it was typed for.
        // updateDetailPanel would otherwise replace displayedEntry and clear textFieldDirty, and
        // the edit would be lost.
        if (selectedObject?.key != displayedEntry?.key) {
          commitTextFieldValue()
        }
        updateDetailPanel(this.selectedObject)
      }
    }
    object : DoubleClickListener() {
      /**
       * rowAtPoint returns -1 for a click below the last row, so such a click is not reported as
       * handled.
       */
      override fun onDoubleClick(event: MouseEvent): Boolean = rowAtPoint(event.point) >= 0 && focusValueEditor()
    }.installOn(this)
    addKeyListener(object : KeyAdapter() {
      override fun keyPressed(event: KeyEvent) {
        // Enter is consumed only when focus actually moved. With no selection, or with a read-only
        // property, the table's default Enter handling still runs.
        if (event.keyCode == KeyEvent.VK_ENTER && focusValueEditor()) {
          event.consume()
        }
      }
    })
  }

  /**
   * Assigned inside createPanel. Code that can run before it checks isInitialized on searchField,
   * propertyNameField or valueField.
   */
  private lateinit var searchField: SearchTextField
  private lateinit var refreshButton: JButton

  private lateinit var propertyNameField: JBTextField
  private lateinit var propertyIdField: JBTextField
  private lateinit var areaField: JBTextField
  private lateinit var typeField: JBTextField
  private lateinit var valueEditorContainer: JPanel
  private lateinit var valueCardLayout: VisibleCardLayout
  private lateinit var valueField: JBTextField
  private lateinit var booleanComboBox: ComboBox<Boolean>
  private lateinit var enumComboBox: ComboBox<EnumChoice>
  private lateinit var int32VecCheckBoxList: CheckBoxList<EnumChoice>
  private lateinit var int32VecScrollPane: JScrollPane
  private lateinit var descriptionArea: JBTextArea

  fun createPanel(): DialogPanel {
    val listColumn = panel {
      row {
        // Each change to the search text re-filters and re-sorts the whole table from
        // entriesByKey.
        searchField = SearchTextField(false).apply {
          name = "vhalSearchField"
          textEditor.emptyText.text = message("car.data.dialog.search.placeholder")
          addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
              rebuildTablePreservingSelection()
            }
          })
        }
        cell(searchField).align(AlignX.FILL).resizableColumn()
        button(message("car.data.dialog.button.refresh")) {
          // Dropping the dirty flag and the error outline first means the values that arrive next
          // are written into the text field instead of being kept as unsaved user text.
          textFieldDirty = false
          valueField.putClientProperty("JComponent.outline", null)
          owner.clearErrorMessage()
          owner.refreshVhalProperties()
        }.applyToComponent {
          name = "vhalRefreshButton"
          refreshButton = this
        }
      }
      row {
        cell(
            ScrollPaneFactory.createScrollPane(propertiesTable).apply {
              // Preferred sizes are given in unscaled pixels and scaled for the current screen.
              preferredSize = Dimension(JBUIScale.scale(TABLE_WIDTH), JBUIScale.scale(TABLE_HEIGHT))
            }
        ).align(Align.FILL)
      }.resizableRow()
    }.apply {
      border = JBUI.Borders.emptyRight(SPLITTER_GAP)
    }

    val valueLabel = message("car.data.dialog.label.value")
    // Each value editor gets the value label without a trailing colon as its accessible name, so
    // all four cards read the same to a screen reader.
    val accessibleName = valueLabel.removeSuffix(":")
    valueField = JBTextField().apply {
      name = "vhalValueField"
      // Starts read-only. updateDetailPanel makes it editable only when the selected property is
      // editable and shown on the text card.
      isEditable = false
      accessibleContext.accessibleName = accessibleName
      document.addDocumentListener(object : DocumentAdapter() {
        override fun textChanged(e: DocumentEvent) {
          // Only user typing into an editable field marks it dirty and re-validates it. Text
          // written by updateDetailPanel or resetTextFieldToEntry is written with
          // isUpdatingDetailPanel set, so it is ignored here.
          if (!isUpdatingDetailPanel && isEditable) {
            textFieldDirty = true
            validateTextFieldInput()
          }
        }
      })
      // Enter and focus loss both commit. commitTextFieldValue decides by itself whether anything
      // is sent.
      addActionListener { commitTextFieldValue() }
      addFocusListener(object : FocusAdapter() {
        override fun focusLost(e: FocusEvent) {
          commitTextFieldValue()
        }
      })
      addKeyListener(object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
          // Escape reverts an uncommitted edit to the displayed property's value.
          if (e.keyCode == KeyEvent.VK_ESCAPE && textFieldDirty) {
            // With nothing displayed the key event is not consumed, so Escape still reaches other
            // handlers.
            val entry = displayedEntry ?: return
            textFieldDirty = false
            putClientProperty("JComponent.outline", null)
            owner.clearErrorMessage()
            resetTextFieldToEntry(entry.propValue)
            e.consume()
          }
        }
      })
    }

    // The items are the Boolean values themselves, and the renderer maps them to localized text. A
    // user choice is sent as 1 for true and 0 for false by onBooleanSelectionChanged.
    booleanComboBox = ComboBox(DefaultComboBoxModel(arrayOf(true, false))).apply {
      name = "vhalBooleanComboBox"
      accessibleContext.accessibleName = accessibleName
      renderer = textListCellRenderer {
        if (it == true) message("car.data.dialog.value.true") else message("car.data.dialog.value.false")
      }
      addItemListener { event ->
        if (!isUpdatingDetailPanel && event.stateChange == ItemEvent.SELECTED) {
          onBooleanSelectionChanged()
        }
      }
    }

    // Starts empty. updateDetailPanel installs a new model whenever the choices for the selected
    // property differ from those shown.
    enumComboBox = ComboBox<EnumChoice>().apply {
      name = "vhalEnumComboBox"
      accessibleContext.accessibleName = accessibleName
      renderer = textListCellRenderer { it?.label ?: "" }
      addItemListener { event ->
        if (!isUpdatingDetailPanel && event.stateChange == ItemEvent.SELECTED) {
          onEnumSelectionChanged()
        }
      }
    }

    // Every checkbox change calls onInt32VecSelectionChanged, which itself ignores changes made
    // while isUpdatingDetailPanel is set.
    int32VecCheckBoxList = object : CheckBoxList<EnumChoice>(
      CheckBoxListListener { _, _ -> onInt32VecSelectionChanged() }) {
    }.apply {
      name = "vhalInt32VecCheckBoxList"
      accessibleContext.accessibleName = accessibleName
    }
    int32VecScrollPane = ScrollPaneFactory.createScrollPane(int32VecCheckBoxList).apply {
      preferredSize = Dimension(JBUIScale.scale(CHECKBOX_LIST_WIDTH), JBUIScale.scale(CHECKBOX_LIST_HEIGHT))
    }
    // All four editors share one container. VisibleCardLayout sizes it to the card being shown, so
    // the form height follows the editor: for example, the checkbox list's scroll pane is taller
    // than the single-line text field.
    valueCardLayout = VisibleCardLayout()
    valueEditorContainer = JPanel(valueCardLayout).apply {
      isOpaque = false
      add(valueField, CARD_TEXT)
      add(booleanComboBox, CARD_BOOLEAN)
      add(enumComboBox, CARD_ENUM)
      add(int32VecScrollPane, CARD_INT32_VEC)
      // The text card is shown first, which matches the initial value of activeValueCard.
      valueCardLayout.show(this, CARD_TEXT)
    }

    val detailPanel = panel {
      row {
        val propertyNameLabel = message("car.data.dialog.label.property.name")
        // The property name, id, area, type and description fields are display-only. Only
        // updateDetailPanel fills them.
        textField()
          .label(propertyNameLabel, LabelPosition.TOP)
          .accessibleName(propertyNameLabel.removeSuffix(":"))
          .align(AlignX.FILL)
          .applyToComponent {
            name = "vhalPropertyNameField"
            isEditable = false
            propertyNameField = this
          }
      }.layout(RowLayout.PARENT_GRID)
      row {
        val propertyIdLabel = message("car.data.dialog.label.property.id")
        textField()
          .label(propertyIdLabel, LabelPosition.TOP)
          .accessibleName(propertyIdLabel.removeSuffix(":"))
          .align(AlignX.FILL).resizableColumn()
          .applyToComponent {
            name = "vhalPropertyIdField"
            isEditable = false
            // A column count gives the id and area fields equal preferred widths so that they
            // share one row.
            columns = 10
            propertyIdField = this
          }
        val areaLabel = message("car.data.dialog.label.area")
        textField()
          .label(areaLabel, LabelPosition.TOP)
          .accessibleName(areaLabel.removeSuffix(":"))
          .align(AlignX.FILL).resizableColumn()
          .applyToComponent {
            name = "vhalAreaField"
            isEditable = false
            columns = 10
            areaField = this
          }
      }.layout(RowLayout.PARENT_GRID)
      row {
        val typeLabel = message("car.data.dialog.label.type")
        textField()
          .label(typeLabel, LabelPosition.TOP)
          .accessibleName(typeLabel.removeSuffix(":"))
          .align(AlignX.FILL)
          .applyToComponent {
            name = "vhalTypeField"
            isEditable = false
            typeField = this
          }
      }.layout(RowLayout.PARENT_GRID)
      row {
        cell(valueEditorContainer)
          .label(valueLabel, LabelPosition.TOP)
          .align(AlignX.FILL)
          .onApply {
            // When the dialog applies this panel, a pending text edit is committed like on Enter.
            commitTextFieldValue()
          }
      }.layout(RowLayout.PARENT_GRID)
      row {
        val descriptionLabel = message("car.data.dialog.label.description")
        textArea()
          .label(descriptionLabel, LabelPosition.TOP)
          .accessibleName(descriptionLabel.removeSuffix(":"))
          .rows(6)
          .align(Align.FILL)
          .applyToComponent {
            name = "vhalDescriptionArea"
            isEditable = false
            lineWrap = true
            wrapStyleWord = true
            descriptionArea = this
          }
      }.layout(RowLayout.PARENT_GRID).resizableRow()
    }.apply {
      border = JBUI.Borders.emptyLeft(SPLITTER_GAP)
      // The detail panel's preferred height matches the table's, so the splitter sides start
      // level.
      preferredSize = Dimension(JBUIScale.scale(DETAIL_WIDTH), JBUIScale.scale(TABLE_HEIGHT))
    }

    // The false argument puts the table and the detail panel side by side. SPLITTER_PROPORTION
    // gives the table 56% of the width.
    val splitter = JBSplitter(false, SPLITTER_PROPORTION).apply {
      name = "vhalPropertiesSplitter"
      firstComponent = listColumn
      secondComponent = detailPanel
    }

    val panel = panel {
      row {
        cell(splitter).align(Align.FILL)
      }.resizableRow()
    }.apply {
      border = JBUI.Borders.empty(TAB_INSET)
    }
    // Shows any entries that were set before the panel existed, now that the search field and the
    // detail widgets are there.
    rebuildTablePreservingSelection()
    return panel
  }

  /** Replaces the displayed property list with [values], keeping the existing keys for which [retainExistingKey] returns true. */
  fun setProperties(values: Collection<VehiclePropValue>, retainExistingKey: (VhalPropertyKey) -> Boolean = { false }) {
    // Removes every current key the predicate rejects (by default all of them) before adding the
    // new values. Values that fail isSupportedPropertyValue are skipped, so a retained key keeps
    // its old entry unless a usable value replaces it. If the same key occurs twice in values, the
    // last one wins.
    entriesByKey.keys.removeIf { !retainExistingKey(it) }
    for (value in values) {
      if (!isSupportedPropertyValue(value)) {
        continue
      }
      val entry = createEntry(value)
      entriesByKey[entry.key] = entry
    }
    rebuildTablePreservingSelection()
  }

  fun applyPropertyValue(propValue: VehiclePropValue) {
    // A single update goes through the batch path, so it follows the same rebuild rules.
    applyPropertyValues(listOf(propValue))
  }

  /**
   * Applies a batch of property value updates with a single list rebuild. Removed keys are removed first so that a
   * property that appears in both [keysToRemove] and [propValues] ends up with the value from [propValues].
   */
  fun applyPropertyValues(propValues: Collection<VehiclePropValue>, keysToRemove: Collection<VhalPropertyKey> = emptyList()) {
    // Once a removal has happened, later values skip in-place row updates, because the coming
    // rebuild reflects them anyway. For example, a key that is removed and then re-added in the
    // same batch is seen by updateEntry as new and inserted again.
    var rebuildNeeded = false
    for (key in keysToRemove) {
      if (entriesByKey.remove(key) != null) {
        rebuildNeeded = true
      }
    }
    for (value in propValues) {
      if (updateEntry(value, allowInPlaceTableUpdate = !rebuildNeeded)) {
        rebuildNeeded = true
      }
    }
    if (rebuildNeeded) {
      rebuildTablePreservingSelection()
    }
  }

  /**
   * Returns true when the table must be rebuilt. An unknown key is added only if its value is
   * supported, but an already known key takes any value. This way a property whose latest report
   * carries no data is still updated rather than left stale.
   */
  private fun updateEntry(value: VehiclePropValue, allowInPlaceTableUpdate: Boolean): Boolean {
    val entryKey = VhalPropertyKey(value.prop, value.areaId)
    if (entryKey !in entriesByKey && !isSupportedPropertyValue(value)) {
      // A property without a usable value shall not be displayed.
      return false
    }
    val newEntry = createEntry(value)
    // put returns the previous entry, which tells an update from a new row.
    val existingEntry = entriesByKey.put(entryKey, newEntry)
    val isVisible = matchesCurrentFilter(newEntry)
    return when {
      existingEntry != null -> when {
        // An entry hidden by the filter has no row, so neither an in-place update nor a rebuild is
        // needed.
        !isVisible -> false
        !allowInPlaceTableUpdate -> true
        else -> {
          val modelRow = tableModel.items.indexOfFirst { it.key == entryKey }
          if (modelRow >= 0) {
            // setItem replaces the row without changing the selection, so no selection event
            // follows. If this row is selected, the detail panel is therefore refreshed directly.
            tableModel.setItem(modelRow, newEntry)
            if (propertiesTable.selectedObject?.key == entryKey) {
              updateDetailPanel(newEntry)
            }
            false
           // In-place update; the table is not rebuilt.
          } else {
            // The entry matches the filter but has no row yet, so only a rebuild can add it.
            true
           // Rebuild to include it.
          }
        }
      }
      else -> isVisible // A new row; the table shall be rebuilt only if it is currently shown.
    }
  }

  /** Removes the property with [key] from the displayed list. */
  fun removeProperty(key: VhalPropertyKey) {
    // A rebuild happens only when a key was actually present.
    if (entriesByKey.remove(key) != null) {
      rebuildTablePreservingSelection()
    }
  }

  /** Records [configs] and re-syncs the detail panel so that any displayed property picks up its edit access mode. */
  fun setPropertyConfigs(configs: Collection<VehiclePropConfig>) {
    for (config in configs) {
      propConfigs[config.prop] = config
    }
    // Re-running the detail panel makes isEditable see the new access modes; for example, a
    // property now marked read-only moves from an editable card to the text card.
    updateDetailPanel(propertiesTable.selectedObject)
  }

  /** Recreates all entries so that their labels and area texts come from the current dictionary. */
  fun onDictionaryUpdated() {
    // Clearing int32VecKey forces the checkbox list to be rebuilt with the new labels, even if the
    // same property stays selected.
    int32VecKey = null
    // The new entries are built from the stored values before clear, because clear would also
    // empty the values view being mapped.
    val entries = entriesByKey.values.map { createEntry(it.propValue) }
    entriesByKey.clear()
    for (entry in entries) {
      entriesByKey[entry.key] = entry
    }
    rebuildTablePreservingSelection()
  }

  private fun createEntry(value: VehiclePropValue): VhalPropertyEntry {
    // The label and area text are looked up once, when the entry is created. A dictionary change
    // only shows after onDictionaryUpdated recreates the entries.
    val dictionary = owner.dictionary
    return VhalPropertyEntry(
        value,
        dictionary.getPropertyLabel(value.prop),
        dictionary.getAreaString(value.prop, value.areaId))
  }

  /** Rebuilds the table contents from [entriesByKey], keeping the previously selected property selected if it is still there. */
  internal fun rebuildTablePreservingSelection() {
    val previousKey = propertiesTable.selectedObject?.key
    // Sorted by label ignoring case, then area id, then property id. For example, rows labeled
    // "HVAC" and "hvac" compare equal on the label, so the row with area 1 comes before the row
    // with area 4.
    val sortedObjects = entriesByKey.values
        .filter { matchesCurrentFilter(it) }
        .sortedWith(compareBy({ it.label.lowercase(Locale.ROOT) }, { it.areaId }, { it.propId }))
        .toMutableList()
    isUpdatingSelection = true
    try {
      tableModel.setItems(sortedObjects)
      val row = when {
        sortedObjects.isEmpty() -> -1
        // If the previous key is filtered out or gone, the first row is selected instead. An empty
        // list clears the selection with -1.
        previousKey != null -> sortedObjects.indexOfFirst { it.key == previousKey }.takeIf { it >= 0 } ?: 0
        else -> 0
      }
      propertiesTable.selectModelRow(row)
    } finally {
      isUpdatingSelection = false
    }
    // Apply a pending text-field edit to the property that was selected before the rebuild, so that the edit is not lost
    // if the selection moves to another property or is cleared.
    if (propertiesTable.selectedObject?.key != displayedEntry?.key) {
      commitTextFieldValue()
    }
    // The selection listener was muted during the rebuild, so the detail panel is filled once
    // here.
    updateDetailPanel(propertiesTable.selectedObject)
  }

  /** Whether [entry] matches the current filter text; the tab currently has a single search box. */
  private fun matchesCurrentFilter(entry: VhalPropertyEntry): Boolean {
    // Before createPanel the query is empty, so every entry matches.
    val query = if (::searchField.isInitialized) searchField.text.trim() else ""
    // Matches on the label, the area text, the decimal id and the hex id with a 0x prefix, all
    // ignoring case. For example, id 255 matches "255", "ff" and "0xFF". toUnsignedString turns a
    // negative id into its 32-bit pattern, so -1 matches "0xffffffff".
    return query.isEmpty()
        || entry.label.contains(query, ignoreCase = true)
        || entry.areaText.contains(query, ignoreCase = true)
        || entry.propId.toString().contains(query, ignoreCase = true)
        || ("0x" + Integer.toUnsignedString(entry.propId, 16)).contains(query, ignoreCase = true)
  }

  private fun updateDetailPanel(entry: VhalPropertyEntry?) {
    // Returns early when called before createPanel; the table's contents are still kept.
    if (!::propertyNameField.isInitialized) {
      return
    }
    // Keys are compared rather than whole entries. A new value for the same property and area
    // therefore counts as the same selection, which lets unsaved user text survive.
    val selectionChanged = entry?.key != displayedEntry?.key
    displayedEntry = entry
    isUpdatingDetailPanel = true
    try {
      // The dirty state and the error outline are reset only when the selection moves or is
      // cleared. The owner's error message is cleared only when this field had an error outline.
      if (selectionChanged || entry == null) {
        textFieldDirty = false
        if (valueField.getClientProperty("JComponent.outline") != null) {
          valueField.putClientProperty("JComponent.outline", null)
          owner.clearErrorMessage()
        }
      }

      if (entry == null) {
        propertyNameField.text = ""
        propertyIdField.text = ""
        areaField.text = ""
        typeField.text = ""
        valueField.text = ""
        valueField.isEditable = false
        descriptionArea.text = ""
        showValueCard(CARD_TEXT)
        return
      }

      val dictionary = owner.dictionary
      val propId = entry.propId
      val value = entry.propValue
      val editable = isEditable(entry)
      val type = dictionary.getValueType(propId)
      val enumLabels = dictionary.getLookupTable(propId)
      // A property with no fixed set of choices shall be edited as text. A read-only property shall also be shown as text so
      // that its actual value is shown.
      val preferTextCard = !editable || when (type) {
        0x00200000 -> false // BOOLEAN
        0x00400000 -> enumLabels.isNullOrEmpty() // INT32
        0x00410000 -> false // INT32_VEC
        else -> true
      }

      // While the selected property stays the same, a value received from the emulator shall not overwrite text that the user
      // is currently editing. This field is refreshed once the edit is committed by focus loss or the Enter key, or when the
      // selection moves to another property.
      val keepUserText = !selectionChanged && textFieldDirty && editable && preferTextCard

      propertyNameField.text = entry.label
      propertyNameField.caretPosition = 0
      propertyIdField.text = propId.toString()
      areaField.text = entry.areaText
      typeField.text = dictionary.getValueTypeLabel(propId)
      if (!keepUserText) {
        textFieldDirty = false
        // The displayed text is the dictionary's rendering of the whole value, whatever the type.
        valueField.text = dictionary.getValueString(value)
        valueField.caretPosition = 0
        valueField.putClientProperty("JComponent.outline", null)
      }
      descriptionArea.text = dictionary.getDetailedDescription(propId)
      descriptionArea.caretPosition = 0

      when {
        editable && type == 0x00200000 -> { // BOOLEAN
          // An empty int32 list reads as false, and any nonzero first element reads as true.
          val checked = value.int32ValuesCount > 0 && value.getInt32Values(0) != 0
          if (booleanComboBox.selectedItem != checked) {
            booleanComboBox.selectedItem = checked
          }
          valueField.isEditable = false
          showValueCard(CARD_BOOLEAN)
        }
        editable && type == 0x00400000 && !enumLabels.isNullOrEmpty() -> { // INT32 with labeled values
          val currentInt = if (value.int32ValuesCount > 0) value.getInt32Values(0) else 0
          val choices = enumLabels.map { EnumChoice(it.key, it.value) }.toMutableList()
          // A current value missing from the lookup table is added as an extra choice labeled by
          // its value string, so the combo can still show it. For example, labels {0, 1} with a
          // current value of 5 give three choices, with 5 selected. With no int32 values at all,
          // currentInt is 0 and selection falls back to a choice of 0 or to the first choice.
          if (value.int32ValuesCount > 0 && currentInt !in enumLabels) {
            choices.add(EnumChoice(currentInt, dictionary.getValueString(value)))
          }
          val selectedChoice = choices.firstOrNull { it.value == currentInt } ?: choices.first()
          val items = (0 until enumComboBox.itemCount).map { enumComboBox.getItemAt(it) }
          // The model is replaced only when the item list differs. EnumChoice is a data class, so
          // lists compare by value and label.
          if (items != choices) {
            enumComboBox.model = DefaultComboBoxModel(choices.toTypedArray())
          }
          if (enumComboBox.selectedItem != selectedChoice) {
            enumComboBox.selectedItem = selectedChoice
          }
          valueField.isEditable = false
          showValueCard(CARD_ENUM)
        }
        editable && type == 0x00410000 -> { // INT32_VEC
          val currentValues = value.int32ValuesList.toSet()
          val choices = enumLabels ?: emptyMap()
          val itemsCurrentlyShown = (0 until int32VecCheckBoxList.itemsCount).mapNotNull { int32VecCheckBoxList.getItemAt(it)?.value }.toSet()
          // If the same property is still shown and its list already holds every current value and
          // every labeled choice, only the checkmarks are updated. Otherwise the list is rebuilt.
          if (int32VecKey == entry.key && itemsCurrentlyShown.containsAll(currentValues) && itemsCurrentlyShown.containsAll(choices.keys)) {
            for (i in 0 until int32VecCheckBoxList.itemsCount) {
              val item = int32VecCheckBoxList.getItemAt(i) ?: continue
              int32VecCheckBoxList.setItemSelected(item, item.value in currentValues)
            }
            int32VecCheckBoxList.repaint()
          }
          // Rebuild the list if a different property was selected or a new value was reported.
          else {
            int32VecKey = entry.key
            int32VecCheckBoxList.clear()
            for (i in choices) {
              // Labeled choices come first, in lookup-table order, followed by any unlabeled
              // current values shown as decimal text and checked. For example, choices {1: "A", 2:
              // "B"} with current values [2, 7] give "A" unchecked, "B" checked and "7" checked.
              int32VecCheckBoxList.addItem(EnumChoice(i.key, i.value), i.value, i.key in currentValues)
            }
            for (i in currentValues) {
              if (i !in choices) {
                val label = "$i"
                int32VecCheckBoxList.addItem(EnumChoice(i, label), label, true)
              }
            }
          }
          valueField.isEditable = false
          showValueCard(CARD_INT32_VEC)
        }
        else -> {
          // Read-only properties and free-form types land here; the field accepts typing only when
          // editable is true.
          valueField.isEditable = editable
          showValueCard(CARD_TEXT)
        }
      }
    }
    finally {
      isUpdatingDetailPanel = false
    }
  }

  private fun showValueCard(card: String) {
    // Layout is redone only when the card actually changes.
    val changed = activeValueCard != card
    activeValueCard = card
    valueCardLayout.show(valueEditorContainer, card)
    if (changed) {
      // The editor area changes height depending on the active card.
      valueEditorContainer.revalidate()
      valueEditorContainer.repaint()
    }
  }

  /** Validates the text in the value field, outlining it and showing an error message when the text is invalid. */
  internal fun validateTextFieldInput() {
    // Only INT32, INT64 and FLOAT text is checked; other types never show an error. Input is
    // trimmed, and a float must also be finite, so "NaN" and "Infinity" are rejected.
    val objectKey = displayedEntry ?: return
    val propId = objectKey.propId
    val error = when (owner.dictionary.getValueType(propId)) {
      0x00400000 -> if (valueField.text.trim().toIntOrNull() == null) message("car.data.dialog.error.invalid.integer") else null // INT32
      0x00500000 -> if (valueField.text.trim().toLongOrNull() == null) message("car.data.dialog.error.invalid.integer") else null // INT64
      0x00600000 -> if (valueField.text.trim().toFloatOrNull()?.takeIf { it.isFinite() } == null) { // FLOAT
        message("car.data.dialog.error.invalid.number")
      } else {
        null
      }
      else -> null
    }
    // A null error removes the outline.
    valueField.putClientProperty("JComponent.outline", error?.let { "error" })
    if (error != null) {
      owner.showErrorMessage(error)
    } else {
      owner.clearErrorMessage()
    }
  }

  internal fun commitTextFieldValue() {
    // Skips programmatic updates and calls that come before createPanel.
    if (isUpdatingDetailPanel || !::valueField.isInitialized) {
      return
    }
    // Only text-card edits are committed here. The boolean, enum and checkbox editors send their
    // values from their own listeners.
    if (!valueField.isEditable || activeValueCard != CARD_TEXT) {
      return
    }
    val entry = displayedEntry ?: return

    // Refuse to write a read-only property even if the UI was somehow manipulated to enable the field.
    if (!isEditable(entry)) {
      return
    }
    val propId = entry.propId
    val current = entry.propValue
    // Preserve the property's area ID when writing an edit back to the emulator.
    val builder = VehiclePropValue.newBuilder().setProp(propId).setAreaId(entry.areaId).setStatus(VehiclePropStatus.AVAILABLE)
    when (owner.dictionary.getValueType(propId)) {
      // STRING text is sent untrimmed. Identical text on an AVAILABLE value sends nothing.
      0x00100000 -> { // STRING
        val newString = valueField.text
        textFieldDirty = false
        valueField.putClientProperty("JComponent.outline", null)
        owner.clearErrorMessage()
        if (newString == current.stringValue && current.status == VehiclePropStatus.AVAILABLE) {
          return
        }
        builder.setStringValue(newString)
      }
      0x00400000 -> { // INT32
        val newInt = valueField.text.trim().toIntOrNull()
        // Invalid input returns while textFieldDirty is still set. Later detail-panel updates keep
        // the user's text and outline until the text is corrected or reverted with Escape.
        if (newInt == null) {
          valueField.putClientProperty("JComponent.outline", "error")
          owner.showErrorMessage(message("car.data.dialog.error.invalid.integer"))
          return
        }
        val currentInt = if (current.int32ValuesCount > 0) current.getInt32Values(0) else null
        textFieldDirty = false
        valueField.putClientProperty("JComponent.outline", null)
        owner.clearErrorMessage()
        // A value is sent when there was no previous value, when the number changed, or when the
        // stored status is not AVAILABLE. Otherwise the text is rewritten from the stored value,
        // so " 42 " over a stored 42 sends nothing and the padding is dropped.
        if (currentInt == null || newInt != currentInt || current.status != VehiclePropStatus.AVAILABLE) {
          builder.addInt32Values(newInt)
        }
        else {
          resetTextFieldToEntry(current)
          return
        }
      }
      0x00500000 -> { // INT64
        val newLong = valueField.text.trim().toLongOrNull()
        if (newLong == null) {
          valueField.putClientProperty("JComponent.outline", "error")
          owner.showErrorMessage(message("car.data.dialog.error.invalid.integer"))
          return
        }
        val currentLong = if (current.int64ValuesCount > 0) current.getInt64Values(0) else null
        textFieldDirty = false
        valueField.putClientProperty("JComponent.outline", null)
        owner.clearErrorMessage()
        if (currentLong == null || newLong != currentLong || current.status != VehiclePropStatus.AVAILABLE) {
          builder.addInt64Values(newLong)
        }
        else {
          resetTextFieldToEntry(current)
          return
        }
      }
      0x00600000 -> { // FLOAT
        val newFloat = valueField.text.trim().toFloatOrNull()?.takeIf { it.isFinite() }
        if (newFloat == null) {
          valueField.putClientProperty("JComponent.outline", "error")
          owner.showErrorMessage(message("car.data.dialog.error.invalid.number"))
          return
        }
        val currentFloat = if (current.floatValuesCount > 0) current.getFloatValues(0) else null
        textFieldDirty = false
        valueField.putClientProperty("JComponent.outline", null)
        owner.clearErrorMessage()
        // A null currentFloat always differs from the parsed value, so a missing value is sent
        // just as in the integer branches.
        if (newFloat != currentFloat || current.status != VehiclePropStatus.AVAILABLE) {
          builder.addFloatValues(newFloat)
        }
        else {
          resetTextFieldToEntry(current)
          return
        }
      }
      else -> {
        // Editing of this property type is not supported.
        return
      }
    }

    // This method does not update entriesByKey. The displayed entry keeps its old value until a
    // value is applied through applyPropertyValue(s) or setProperties.
    owner.sendPropertyValue(builder.build())
  }

  /** Restores the text field to show the entry's own value, undoing a no-op edit. */
  private fun resetTextFieldToEntry(current: VehiclePropValue) {
    // The flag keeps the document listener from marking this programmatic text as a user edit.
    isUpdatingDetailPanel = true
    try {
      valueField.text = owner.dictionary.getValueString(current)
      valueField.caretPosition = 0
    } finally {
      isUpdatingDetailPanel = false
    }
  }

  private fun onBooleanSelectionChanged() {
    val entry = displayedEntry ?: return
    if (!isEditable(entry)) {
      return
    }
    val selected = booleanComboBox.selectedItem as? Boolean ?: return
    val newInt = if (selected) 1 else 0
    val currentInt = if (entry.propValue.int32ValuesCount > 0) entry.propValue.getInt32Values(0) else null
    // Uses the same send rule as the text commit: a missing value, a changed value, or a status
    // other than AVAILABLE.
    if (currentInt == null || newInt != currentInt || entry.propValue.status != VehiclePropStatus.AVAILABLE) {
      val newValue = VehiclePropValue.newBuilder()
          .setProp(entry.propId)
          .setAreaId(entry.areaId)
          .setStatus(VehiclePropStatus.AVAILABLE)
          .addInt32Values(newInt)
          .build()
      owner.sendPropertyValue(newValue)
    }
  }

  private fun onEnumSelectionChanged() {
    val entry = displayedEntry ?: return
    if (!isEditable(entry)) {
      return
    }
    val choice = enumComboBox.selectedItem as? EnumChoice ?: return
    val currentInt = if (entry.propValue.int32ValuesCount > 0) entry.propValue.getInt32Values(0) else null
    // The chosen value is sent even when it is the extra choice that updateDetailPanel added for
    // an unlabeled current value.
    if (currentInt == null || choice.value != currentInt || entry.propValue.status != VehiclePropStatus.AVAILABLE) {
      val newValue = VehiclePropValue.newBuilder()
          .setProp(entry.propId)
          .setAreaId(entry.areaId)
          .setStatus(VehiclePropStatus.AVAILABLE)
          .addInt32Values(choice.value)
          .build()
      owner.sendPropertyValue(newValue)
    }
  }

  /**
   * Sends the selected labeled values as an INT32_VEC property value.
   */
  internal fun onInt32VecSelectionChanged() {
    // Ignores checkbox changes made while updateDetailPanel fills or ticks the list.
    if (isUpdatingDetailPanel) {
      return
    }
    val entry = displayedEntry ?: return
    if (!isEditable(entry)) {
      return
    }
    val builder = VehiclePropValue.newBuilder()
        .setProp(entry.propId)
        .setAreaId(entry.areaId)
        .setStatus(VehiclePropStatus.AVAILABLE)
    // Checked values are sent in list order. The result is compared as an ordered list with the
    // stored values, so the same set in a different order counts as a change.
    for (i in 0 until int32VecCheckBoxList.itemsCount) {
      val item = int32VecCheckBoxList.getItemAt(i) ?: continue
      if (int32VecCheckBoxList.isItemSelected(item)) {
        builder.addInt32Values(item.value)
      }
    }
    val newValue = builder.build()
    if (newValue.int32ValuesList != entry.propValue.int32ValuesList || entry.propValue.status != VehiclePropStatus.AVAILABLE) {
      owner.sendPropertyValue(newValue)
    }
  }

  /**
   * Returns false if the vehicle HAL configuration marks the entry's property as read-only; otherwise the property dictionary decides.
   */
  private fun isEditable(entry: VhalPropertyEntry): Boolean {
    val config = propConfigs[entry.propId]
    // hasAccess excludes an unset access field. Only access 1 blocks editing here; with no config,
    // the dictionary alone decides.
    if (config != null && config.hasAccess() && config.access == 1) { // READ
      return false
    }
    return owner.dictionary.isEditable(entry.propId)
  }

  /** Moves focus to the visible value editor (Enter in the table). Returns false when the property cannot be edited. */
  internal fun focusValueEditor(): Boolean {
    val selectedEntry = propertiesTable.selectedObject ?: return false
    if (!isEditable(selectedEntry)) {
      return false
    }
    // The text field's contents are selected so that typing replaces them.
    val editor: JComponent = when (activeValueCard) {
      CARD_ENUM -> enumComboBox
      CARD_BOOLEAN -> booleanComboBox
      CARD_INT32_VEC -> int32VecCheckBoxList
      else -> valueField.also { it.selectAll() }
    }
    editor.requestFocusInWindow()
    return true
  }

  @VisibleForTesting
  internal data class EnumChoice(val value: Int, val label: String)

  /**
   * Sorting in the table is off; row order comes only from the sort in
   * rebuildTablePreservingSelection.
   */
  internal class VhalPropertiesTableModel : ListTableModel<VhalPropertyEntry>() {
    private val propertyColumn = object : TextColumnInfo<VhalPropertyEntry>(message("car.data.dialog.column.property")) {
      override fun valueOf(item: VhalPropertyEntry): String = item.label
    }
    private val areaColumn = object : TextColumnInfo<VhalPropertyEntry>(message("car.data.dialog.column.area")) {
      override fun valueOf(item: VhalPropertyEntry): String = item.areaText
    }
    private val idColumn = object : TextColumnInfo<VhalPropertyEntry>(message("car.data.dialog.column.id")) {
      override fun valueOf(item: VhalPropertyEntry): String = item.propId.toString()
    }
    init {
      columnInfos = arrayOf(propertyColumn, areaColumn, idColumn)
      isSortable = false
    }
  }

  /**
   * label and areaText are fixed when the entry is created. Data-class equality also compares the
   * whole propValue.
   */
  @VisibleForTesting
  data class VhalPropertyEntry(
      val propValue: VehiclePropValue,
      val label: String,
      val areaText: String) {
    val propId: Int
      get() = propValue.prop

    val areaId: Int
      get() = propValue.areaId

    /**
     * Recomputed on each access from the stored value's property and area.
     */
    val key: VhalPropertyKey
      get() = VhalPropertyKey(propId, areaId)
  }

  /**
   * Identifies one table row: a property id together with one area id.
   */
  data class VhalPropertyKey(val propId: Int, val areaId: Int)

  /**
   * A [CardLayout] that sizes the container to the currently visible card.
   */
  private class VisibleCardLayout : CardLayout() {
    /**
     * CardLayout keeps only the shown card visible, so the first visible child is that card. When
     * none is visible, the default size, which fits the largest card, is used. Insets are added on
     * each side.
     */
    override fun preferredLayoutSize(parent: Container): Dimension {
      synchronized(parent.treeLock) {
        val card = parent.components.firstOrNull { it.isVisible } ?: return super.preferredLayoutSize(parent)
        val insets = parent.insets
        val size = card.preferredSize
        return Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom)
      }
    }

    override fun minimumLayoutSize(parent: Container): Dimension {
      synchronized(parent.treeLock) {
        val card = parent.components.firstOrNull { it.isVisible } ?: return super.minimumLayoutSize(parent)
        val insets = parent.insets
        val size = card.minimumSize
        return Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom)
      }
    }
  }

  companion object {
    /** The number of pixels around the tab content. */
    private const val TAB_INSET = 8

    /** The number of pixels between the master table and the detail panel. */
    private const val SPLITTER_GAP = 6

    /** The portion of the dialog width given to the master table. */
    private const val SPLITTER_PROPORTION = 0.56f
    /**
     * Preferred sizes in unscaled pixels; JBUIScale.scale converts them for the screen at use.
     */
    private const val TABLE_WIDTH = 360
    private const val TABLE_HEIGHT = 360
    private const val DETAIL_WIDTH = 300

    /** The size of the scrollable INT32_VEC checkbox list in the detail panel. */
    private const val CHECKBOX_LIST_WIDTH = 280
    private const val CHECKBOX_LIST_HEIGHT = 110

    /** The names of the detail-panel value cards shown by [valueCardLayout]. */
    private const val CARD_TEXT = "text"
    private const val CARD_BOOLEAN = "boolean"
    private const val CARD_ENUM = "enum"
    private const val CARD_INT32_VEC = "int32Vec"

    /**
     * A value needs a nonzero prop and at least one sign of data: AVAILABLE status, a nonzero
     * timestamp, any int32, float or int64 value, bytes, or a string. For example, an unavailable
     * status with timestamp 0 and all fields empty is rejected.
     */
    fun isSupportedPropertyValue(value: VehiclePropValue): Boolean =
        value.prop != 0 && (value.status == VehiclePropStatus.AVAILABLE ||
            value.timestamp != 0L ||
            value.int32ValuesCount > 0 ||
            value.floatValuesCount > 0 ||
            value.int64ValuesCount > 0 ||
            !value.bytesValue.isEmpty ||
            value.stringValue.isNotEmpty())
  }
}
