/*
 * Renders the screen where a product variant is chosen: a heading, an intro line that includes the
 * application name, and two radio rows, each followed by an indented markdown description. The
 * caller owns the chosen variant in a MutableState. Clicking a row writes Free or Business into
 * it, and recomposition re-reads it to mark the matching row. While the state is null, neither row
 * shows as selected. Link clicks in both descriptions are passed on to onUrlClick.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.tools.adtui.compose.InfoMarkdown

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.theme.radioButtonStyle

/**
 * This composable only ever writes Free or Business into selection, never null, so null means the
 * user has not chosen yet.
 */
@Composable
fun ProductVariantSelectionContent(
    applicationName: String,
    onUrlClick: (String) -> Unit,
    selection: MutableState<ProductVariant?>,
) {
    Column {
        //heading
        Text(
            SmlBundle.message("sml.studiobot.onboarding.product.variant.selection.heading"),
            style = Typography.h3TextStyle(),
        )
        Spacer(Modifier.height(20.dp))
        // applicationName is passed as the format argument of the bundle message.
        Text(
            SmlBundle.message("sml.studiobot.onboarding.product.variant.selection.intro.text", applicationName),
            style = Typography.h3TextStyle(),
        )
        Spacer(Modifier.height(24.dp))
        //select
        RadioButtonRow(
            text = SmlBundle.message("sml.studiobot.onboarding.product.variant.selection.individuals.heading"),
            selected = selection.value == ProductVariant.Free,
            onClick = { selection.value = ProductVariant.Free },
            modifier = Modifier.testTag("chat.onboarding.dasher.free"),
        )
        Spacer(Modifier.height(8.dp))
        // Aligns the description with the radio button label text.
        val indentSize = JewelTheme.radioButtonStyle.metrics.radioButtonSize.width +
            JewelTheme.radioButtonStyle.metrics.iconContentGap
        // indentSize is read again by the business description below, so both descriptions share
        // one start offset.
        InfoMarkdown(
            text = SmlBundle.message("sml.studiobot.onboarding.product.variant.selection.individuals.markdown"),
            modifier = Modifier.padding(start = indentSize),
            onUrlClick = onUrlClick,
        )
        Spacer(Modifier.height(24.dp))
        // The two equality checks exclude each other, so at most one row is selected at a time.
        RadioButtonRow(
            text = SmlBundle.message("sml.studiobot.onboarding.product.variant.selection.businesses.heading"),
            selected = selection.value == ProductVariant.Business,
            onClick = { selection.value = ProductVariant.Business },
            modifier = Modifier.testTag("chat.onboarding.dasher.business"),
        )
        Spacer(Modifier.height(8.dp))
        // This depends on indentSize being declared above both description blocks.
        InfoMarkdown(
            text = SmlBundle.message("sml.studiobot.onboarding.product.variant.selection.businesses.markdown"),
            modifier = Modifier.padding(start = indentSize),
            onUrlClick = onUrlClick,
        )
    }
}
