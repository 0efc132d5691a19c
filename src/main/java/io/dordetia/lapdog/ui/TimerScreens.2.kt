package io.dordetia.lapdog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.ui.theme.body
import io.dordetia.lapdog.update.AppUpdates

// Shows the available update with a tap-to-install row and a dismiss button.
@Composable
private fun UpdateBanner() {
    // Collects only while the lifecycle is at least started.
    val available by AppUpdates.available.collectAsStateWithLifecycle()
    // Composes nothing while no update is available.
    val release = available ?: return
    // Read here because a composition local can't be read inside the click lambda.
    val context = LocalContext.current
    // Clip and border share this shape so the background and outline corners match.
    val shape = RoundedCornerShape(14.dp)
    // End padding is 0 so the 44dp dismiss target reaches the row's edge. Taps inside it go to its
    // own clickable, not to the install action.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Hud.selected)
            .border(1.dp, Hud.accentDim, shape)
            .clickable(role = Role.Button) { AppUpdates.open(context, release) }
            .padding(start = 14.dp, top = 10.dp, end = 0.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Takes the width left over, so long version text wraps instead of pushing the dismiss
        // target off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "LapDog ${release.version} is available",
                style = body(fontSize = 15.sp, color = Hud.selectedText, fontWeight = FontWeight.SemiBold),
            )
            Text(
                "Tap to download and install the update",
                style = body(fontSize = 13.sp, color = Hud.muted),
            )
        }
        // A 44dp hit target around the glyph, not just the glyph.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(22.dp))
                .clickable { AppUpdates.dismiss(release) }
                .semantics { contentDescription = "Hide the update" },
            contentAlignment = Alignment.Center,
        ) {
            Icons.Cross(Hud.muted)
        }
    }
}
