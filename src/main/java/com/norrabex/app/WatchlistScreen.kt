/*
 * Shows the device's starred tokens as a scrollable card list, or an empty-state message when none
 * are starred. WatchlistScreen loads the list from WatchlistStore once and passes each entry to
 * DsWatchlistRow, which shows its symbol, name, stored price and 24h change, plus a star toggle.
 * Each toggle goes through WatchlistStore.toggle. An unstar makes the screen reload the list, and
 * every toggle bumps a shared revision counter so that each row re-reads its starred flag. Tapping
 * a card builds a minimal TokenDetail from the stored entry and passes it up through onOpenToken.
 */
package com.norrabex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ═══════════════════════════════════════════════════════════════════════════
// DS: Watchlist (starred tokens)
// ═══════════════════════════════════════════════════════════════════════════

@Composable
internal fun WatchlistScreen(
    onBack: () -> Unit,
    onOpenToken: (TokenDetail, DevExtrasData?) -> Unit,
) {
    val context = LocalContext.current
    // Read once when the screen enters composition and reloaded only through onUnstarred, so an
    // unstarred row drops out of the list and the empty state appears once the last one goes.
    var stars by remember { mutableStateOf(WatchlistStore.starredTokens(context)) }
    // Counter shared by all rows; each toggle increments it, and since every row keys its
    // remembered starred flag on it, all rows re-query WatchlistStore after any change.
    var starsRevision by remember { mutableIntStateOf(0) }

    DsSecondaryScaffold(title = "Watchlist", onBack = onBack) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            if (stars.isEmpty()) {
                EmptyState(
                    title = "No starred tokens yet — tap the star on any token to keep it here.",
                    subtitle = "Watchlist entries are stored on this device only.",
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        Text(
                            "Starred tokens",
                            color = DsTextSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    // Keyed by mint so Compose keeps each row's state attached to its token when
                    // the list reloads; LazyColumn requires unique keys, so a repeated mint in the
                    // stored list would fail here.
                    items(stars, key = { it.mint }) { token ->
                        DsWatchlistRow(
                            token = token,
                            starsRevision = starsRevision,
                            onStarChanged = { starsRevision++ },
                            onOpenToken = onOpenToken,
                            onUnstarred = { stars = WatchlistStore.starredTokens(context) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one watch entry as a tappable card; its starred flag is local state seeded from
 * WatchlistStore and refreshed whenever starsRevision or the mint changes.
 */
@Composable
private fun DsWatchlistRow(
    token: WatchedToken,
    starsRevision: Int,
    onStarChanged: () -> Unit,
    onOpenToken: (TokenDetail, DevExtrasData?) -> Unit,
    onUnstarred: () -> Unit,
) {
    val context = LocalContext.current
    // Re-read the starred flag whenever the list signals a star change or the token differs.
    var starred by remember(starsRevision, token.mint) { mutableStateOf(WatchlistStore.isStarred(context, token.mint)) }

    // Opening a token uses only the stored entry: mint, name (falling back to symbol when blank,
    // e.g. name "" and symbol "ABC" gives "ABC"), symbol and priceUsd; every other argument is an
    // empty string, null or 0.0, and no DevExtrasData is passed.
    Card(
        onClick = {
            val detail = TokenDetail(
                token.mint,
                "",
                token.name.ifBlank { token.symbol },
                token.symbol,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                token.priceUsd,
                0.0,
                0.0,
                0.0,
            )
            onOpenToken(detail, null)
        },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DsSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
        border = BorderStroke(1.dp, DsBorder),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DsTokenAvatar(imageUrl = null, symbol = token.symbol, size = 40)
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    token.symbol,
                    color = DsTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The name line is hidden when it is blank or identical to the symbol, e.g. symbol
                // "ABC" with name "ABC" shows one line only.
                if (token.name.isNotBlank() && token.name != token.symbol) {
                    Text(
                        token.name,
                        color = DsTextSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The price comes from the stored entry, not a fresh quote.
                Text(
                    "Last-known ${formatTokenPrice(token.priceUsd)}",
                    color = DsTextSecondary,
                    fontSize = 12.sp,
                )
            }
            DsChangeText(pct = token.change24hPct)
            // toggle returns the new state, which is applied to the local flag at once. The list
            // is reloaded only on unstar, so the row drops out, and the revision bump then makes
            // all rows re-read their flags.
            DsStarToggle(
                starred = starred,
                onToggle = {
                    val nowStarred = WatchlistStore.toggle(context, token)
                    starred = nowStarred
                    if (!nowStarred) onUnstarred()
                    onStarChanged()
                },
            )
        }
    }
}
