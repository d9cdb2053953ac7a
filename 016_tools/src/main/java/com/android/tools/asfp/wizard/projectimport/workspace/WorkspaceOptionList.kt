/*
 * Shows workspace options in a single-selection Swing list, labelling each by its title with its
 * description as a tooltip, drawn by IntelliJ's grouped-items renderer using a small descriptor
 * that supplies both strings.
 */
package com.android.tools.asfp.wizard.projectimport.workspace

import com.intellij.openapi.ui.popup.ListItemDescriptorAdapter
import com.intellij.ui.CollectionListModel
import com.intellij.ui.components.JBList
import com.intellij.ui.popup.list.GroupedItemsListRenderer
import javax.swing.ListSelectionModel

class WorkspaceOptionList(
    workspaceOptions: List<AsfpWorkspaceOption>,
) : JBList<AsfpWorkspaceOption>() {

    /**
     * The renderer below asks this descriptor for each item's label and tooltip.
     */
    private class ItemDescriptor : ListItemDescriptorAdapter<AsfpWorkspaceOption>() {

        override fun getTextFor(value: AsfpWorkspaceOption): String = value.title

        override fun getTooltipFor(value: AsfpWorkspaceOption): String = value.description
    }

    init {
        // Only one workspace option can be selected at a time.
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        model = CollectionListModel(workspaceOptions)
        val mapper = ItemDescriptor()
        cellRenderer = object : GroupedItemsListRenderer<AsfpWorkspaceOption>(mapper) {}
    }

}
