/*
 * Draws a label inside a row as centered 18sp text, padded 10dp on each side and 15dp above and
 * below.
 */
package blueid.access.sdk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ButtonLabelContent(
    title: State<String>
) {
    // Reading title.value here ties this composition to the state, so a new title value redraws
    // the text.
    Text(
        text = title.value,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 15.dp),
        fontSize = 18.sp,
        textAlign = TextAlign.Center
    )
}
