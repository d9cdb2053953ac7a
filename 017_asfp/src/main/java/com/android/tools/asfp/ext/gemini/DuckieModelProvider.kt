/*
 * Provides the "Duckie" model provider. It reports itself enabled only when AsfpApplicationManager
 * says isInternal, is always in the Ready state, and offers no code completion, using
 * NullCompletionModel instead.
 */
package com.android.tools.asfp.ext.gemini

import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.NullCompletionModel
import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.idea.studiobot.Model

class DuckieModelProvider : ModelProvider {
  /**
   * The same IntelliJExtModel is returned on every access.
   */
  override val model: Model by lazy { IntelliJExtModel() }

  override val id: String
    get() = "Duckie"

  override val isEnabled: Boolean
    get() = AsfpApplicationManager.getInstance().isInternal

  override val state: ModelProvider.State.Ready
    get() = ModelProvider.State.Ready

  override val completionModel: CompletionModel
    get() = NullCompletionModel
}
