/*
 * Renders a table column of model providers, where each cell shows the provider's description,
 * centred, beside an icon chosen by provider type. The renderer is built for each row item, so the
 * icon, text and tooltip all read from that item rather than from the cell value.
 */
package com.android.studio.ml.templates.modelproviders

import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.google.aiplugin.agents.icons.AgentsCoreIcons
import com.intellij.icons.AllIcons
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.table.IconTableCellRenderer
import javax.swing.Icon
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

/**
 * The header text is empty, and valueOf gives the description as the cell value, or null for a
 * null item.
 */
class ProviderDetailsColumns : ColumnInfo<ProviderDetails, String>("") {
  override fun valueOf(item: ProviderDetails?): String? = item?.description

  override fun getColumnClass(): Class<*> = String::class.java

  override fun getRenderer(item: ProviderDetails?): TableCellRenderer? {
    return object : IconTableCellRenderer<String>() {
      override fun getIcon(value: String, table: JTable?, row: Int): Icon? {
        // Built-in types map to fixed icons. Any other type, such as AI_STUDIO or a null item,
        // falls back to the settings configuration's icon, which may be null.
        return when (item?.providerType) {
          ProviderType.GEMINI -> AgentsCoreIcons.GeminiLogo
          ProviderType.LOCAL -> AllIcons.General.Note
          ProviderType.REMOTE -> AllIcons.General.Web
          else -> ModelProviderSettingsConfiguration.modelProviderSettingsConfigurationForProviderType(item?.providerType)?.icon
        }
      }

      override fun getText(): String? = item?.description

      override fun getToolTipText(): String? {
        return item?.description
      }
      override fun getHorizontalAlignment(): Int {
        return CENTER
      }
    }
  }
}
