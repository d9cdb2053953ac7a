/*
 * Shows a button that toggles a red label on and off, keeping the visibility flag in remembered
 * Compose state so each click triggers recomposition.
 */
package sample

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text

@Composable
fun SampleComposeComponent() {

    // Starts false, so the label is hidden at first; remember keeps the flag across recompositions
    // instead of resetting it.
    var displayText by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        DefaultButton(
            {
                displayText = !displayText
            },
        ) { Text("Hello Compose") }

        // The label leaves the composition entirely when false, rather than being hidden.
        if (displayText) {
            Text("Displayed Text", color = Color.Red)
        }
    }
}
