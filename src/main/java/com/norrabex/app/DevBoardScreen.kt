/*
 * Renders the deployer board: the screen seeds its state from the session cache, fetches from
 * ApiClient only when that cache has no rows, and writes each successful result back to the cache.
 * It then shows one of loading, error, empty or ranked-list states, with a stale banner above
 * whichever is shown. Each row shows rank, address, counts, latest token and seen span, plus a
 * mint badge that turns red at ten or more. Tapping a row hands the address and a DevDetailSeed
 * built from that row to onOpenDev.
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Dev Board — deployers seen in the last 24h, listed in rank order. */
@Composable
fun DevBoardScreen(onOpenDev: (String, DevDetailSeed) -> Unit, cache: NorraBexSessionCache) {
    // State starts from the cache, so returning to the screen shows the previous list at once;
    // loading starts true only when the cache holds no rows.
    var devs by remember { mutableStateOf(cache.boardDevs) }
    var stale by remember { mutableStateOf(cache.boardStale) }
    var cacheAgeSeconds by remember { mutableStateOf(cache.boardCacheAgeSeconds) }
    var loading by remember { mutableStateOf(cache.boardDevs.isEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The spinner appears only when nothing is on screen yet. A failed fetch sets error only while
    // the list is empty, so a failed refresh keeps the existing rows and shows no error. loading
    // is cleared after either outcome.
    fun load() {
        scope.launch {
            if (devs.isEmpty()) loading = true
            error = null
            runCatching { ApiClient.getDevBoard() }
                .onSuccess {
                    devs = it.devs; stale = it.stale; cacheAgeSeconds = it.cacheAgeSeconds
                    // Writing back to the cache lets the next entry to this screen start from
                    // these results instead of refetching.
                    cache.boardDevs = it.devs; cache.boardStale = it.stale; cache.boardCacheAgeSeconds = it.cacheAgeSeconds
                }
                .onFailure { if (devs.isEmpty()) error = it.message ?: "Couldn't reach the dev sheet" }
            loading = false
        }
    }

    // Keyed on Unit, so this runs once per entry into composition, and it fetches only when the
    // cache supplied no rows; a cached board is not reloaded here.
    LaunchedEffect(Unit) { if (devs.isEmpty()) load() }

    Column(Modifier.fillMaxSize()) {
        if (stale) DsStaleBanner(cacheAgeSeconds)

        // Branch order decides precedence: loading hides any error, and an error hides the empty
        // state.
        when {
            loading -> DsLoading("Loading board")
            // error is a delegated var, so it cannot be smart-cast; the !! holds because this
            // branch is reached only when error is non-null.
            error != null -> DsErrorCard("Couldn't reach the dev sheet", error!!, onRetry = { load() })
            devs.isEmpty() -> EmptyState("No deployers seen in the last 24h", "Deployers Dev Sheet sees in its rolling 24-hour window rank here.")
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp, 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { DsExplainerCard("Page refreshed tokens seen by Deployers Dev Sheet in the last 24 hours, ranked by latest/bonding first seen today.") }
                // Lazy list keys must be unique, so each devAddress may appear only once in devs;
                // index i is zero-based, hence rank i + 1.
                itemsIndexed(devs, key = { _, d -> d.devAddress }) { i, dev ->
                    DsDevBoardRow(i + 1, dev, onOpenDev)
                }
            }
        }
    }
}

@Composable
fun DsDevBoardRow(rank: Int, dev: DevBoardDev, onOpenDev: (String, DevDetailSeed) -> Unit) {
    // The first token is treated as the latest; with no tokens this is null and the latest-token
    // text is left out of both the row and its spoken description.
    val latest = dev.tokens.firstOrNull()
    // The description spells out what the visual row shows, because merged semantics below replace
    // the children's texts with this single string.
    val a11y = buildString {
        append("Rank $rank. Deployer ${shortAddressMiddle(dev.devAddress)}, reported lifetime mints ${dev.lifetimeMints}, ")
        append("${dev.tokensSeen24h} tokens seen today")
        if (latest != null) append(", latest ${latest.symbol}")
        append(", double-tap to open the dev record")
    }
    Card(
        onClick = { onOpenDev(dev.devAddress, DevDetailSeed(dev.devAddress, dev.lifetimeMints, dev.lifetimeMigrations)) },
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) { contentDescription = a11y },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DsSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
        border = BorderStroke(1.dp, DsBorder),
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("$rank", color = DsTextSecondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(28.dp))
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    shortAddressMiddle(dev.devAddress),
                    color = DsTextPrimary, fontSize = 14.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text("${dev.tokensSeen24h} tokens seen today", color = DsTextSecondary, fontSize = 12.sp)
                if (latest != null) {
                    Text(
                        "Latest: ${latest.symbol}${latest.ageMinutes?.let { " · ${formatAgeMinutes(it)}" }.orEmpty()}",
                        color = DsTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                Text("Seen ${formatClockTime(dev.firstSeenAt)} – ${formatClockTime(dev.lastSeenAt)}", color = DsTextSecondary, fontSize = 11.sp)
            }
            Spacer(Modifier.width(8.dp))
            DsDevMintBadge(dev.lifetimeMints)
        }
    }
}

@Composable
fun DsDevMintBadge(count: Int) {
    // The cut-off is inclusive: a count of 10 gets the red styling, while 9 keeps the neutral
    // colours.
    val serial = count >= 10
    val color = if (serial) DsRiskRed else DsTextPrimary
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (serial) DsRiskRed.copy(alpha = 0.14f) else DsRaised,
        contentColor = color,
        border = BorderStroke(1.dp, if (serial) DsRiskRed else DsBorder),
    ) {
        Text("×$count", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
    }
}
