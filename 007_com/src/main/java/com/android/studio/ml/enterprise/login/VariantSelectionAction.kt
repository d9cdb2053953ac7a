package com.android.studio.ml.enterprise.login

import androidx.compose.runtime.MutableState

/**
 * Invokes the callback matching the currently selected product variant.
 *
 * @property onSelectFree Lambda to invoke if the individuals (free) variant is selected.
 * @property onSelectBusiness Lambda to invoke if the business variant is selected.
 */
internal class VariantSelectionAction(
  private val onSelectFree: () -> Unit,
  private val onSelectBusiness: () -> Unit,
  private val selectionState: MutableState<ProductVariant?>,
) : () -> Unit {
  override fun invoke() {
    // Only call this once a variant is chosen; a null selection throws IllegalStateException
    // instead of running either callback.
    when (selectionState.value) {
      ProductVariant.Business -> onSelectBusiness()
      ProductVariant.Free -> onSelectFree()
      null -> error("Unreachable")
    }
  }
}
