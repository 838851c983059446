/*
 * Shows a developer's detail sheet for one address: it fetches the sheet through ApiClient, tracks
 * loading, error and not-found states, and renders a header card followed by one row per launched
 * token. Lifetime counts shown while the response lacks them come from the optional seed. Each
 * token row opens the token screen with dev extras and toggles a watchlist star. A shared revision
 * counter, bumped on every toggle, makes all rows re-read their star state from WatchlistStore.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun DevDetailScreen(
    address: String,
    seed: DevDetailSeed?,
    onBack: () -> Unit,
    onOpenToken: (TokenDetail, DevExtrasData) -> Unit,
    onOpenAbout: () -> Unit
) {
    // Null until a request succeeds. A later failure does not clear it, but the error branch hides
    // the list anyway.
    var detail by remember { mutableStateOf<DevDetailResponse?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var notFound by remember { mutableStateOf(false) }
    // Passed to every row as a remember key. Incrementing it makes each row reload its starred
    // flag from WatchlistStore.
    var starsRevision by remember { mutableIntStateOf(0) }
    // The number of the latest load; an older one's answer is dropped.
    var latestLoad by remember { mutableIntStateOf(0) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    fun load() {
        // The request runs in the composition scope, not the LaunchedEffect's scope. A new address
        // does not cancel a request that is still running, but its answer is dropped; leaving the
        // screen cancels it.
        val request = ++latestLoad
        scope.launch {
            // All three flags are reset before the call, so the spinner replaces whatever was on
            // screen, including an earlier error.
            loading = true
            error = null
            notFound = false
            // Any thrown failure becomes a Result here, so the coroutine never crashes the scope.
            val result = runCatching { ApiClient.getDevDetail(address) }
            // Example: request 1 for an old address is still running when request 2 starts and
            // sets latestLoad to 2. When request 1 finishes it returns here and leaves every flag,
            // loading included, for request 2 to set.
            if (request != latestLoad) return@launch
            result.onSuccess { detail = it }
            result.onFailure {
                // Not-found is recognised only when the exception message contains "404". A null
                // or blank message on any other failure falls back to the fixed text.
                if (it.message?.contains("404") == true) notFound = true
                else error = it.message?.takeIf { msg -> msg.isNotBlank() } ?: "Couldn't reach the dev sheet"
            }
            // Only the latest request reaches this line, so the spinner stays up until the current
            // load ends.
            loading = false
        }
    }

    // Keyed on the address, so the first composition and every address change each start a fresh
    // numbered load.
    LaunchedEffect(address) { load() }

    DsSecondaryScaffold(title = "Dev Detail", onBack = onBack, snackbarHostState = snackbarHostState) { padding ->
        when {
            // Order matters: loading wins over error, and error wins over content. A not-found
            // result falls through to the content branch.
            loading -> DsLoading("Loading dev")
            // Retry calls load again, which takes a new request number.
            error != null -> DsErrorCard("Couldn't reach the dev sheet", error!!) { load() }
            else -> {
                // Counts prefer the server's values and fall back to the seed. The seen dates have
                // no seed fallback and stay null until the detail loads.
                val devMints = detail?.dev?.lifetimeMints ?: seed?.lifetimeMints
                val devMigrations = detail?.dev?.lifetimeMigrations ?: seed?.lifetimeMigrations
                val devFirstSeen = detail?.dev?.firstSeenAt
                val devLastSeen = detail?.dev?.lastSeenAt

                val tokens: List<DevTokenRow>? = detail?.tokens
                // True only when a detail is present and flagged stale, which is why detail!!
                // below cannot be null.
                val isStale = detail?.stale == true

                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    if (isStale) {
                        item { DsStaleBanner(detail!!.cacheAgeSeconds) }
                    }

                    item {
                        DevDetailHeaderCard(
                            address = address,
                            lifetimeMints = devMints,
                            lifetimeMigrations = devMigrations,
                            firstSeenAt = devFirstSeen,
                            lastSeenAt = devLastSeen,
                            onCopy = {
                                scope.launch {
                                    // The returned function is invoked inside a coroutine from the
                                    // composition scope rather than in the click handler itself.
                                    DevDetailCopiedSnackbar(snackbarHostState)()
                                }
                            }
                        )
                    }

                    // Both a 404 and a null or empty token list show the same empty card, with the
                    // header still above it using seed counts.
                    if (notFound) {
                        item { DsEmptyCard(Icons.AutoMirrored.Filled.ReceiptLong, "No launches from this dev yet") }
                    } else if (tokens == null || tokens.isEmpty()) {
                        item { DsEmptyCard(Icons.AutoMirrored.Filled.ReceiptLong, "No launches from this dev yet") }
                    } else {
                        // Keys must be unique in a LazyColumn, so the list relies on each mint
                        // appearing once in the response. Keying by mint keeps each row's
                        // remembered star state attached to its token.
                        items(
                            count = tokens.size,
                            key = { tokens[it].mint }
                        ) { idx ->
                            val row = tokens[idx]
                            // Unknown counts are passed as 0. They reach both the row and the
                            // DevExtrasData it builds.
                            DsDevTokenRow(row, address, devMints ?: 0, devMigrations ?: 0, starsRevision, { starsRevision++ }, onOpenToken)
                        }
                    }

                    item {
                        TextButton(onClick = onOpenAbout) {
                            Text("About SolNorraBex", color = DsTextSecondary)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Unknown counts render as 0 here as well, so an unknown count and a real zero look the same.
 */
@Composable
private fun DevDetailHeaderCard(
    address: String,
    lifetimeMints: Int?,
    lifetimeMigrations: Int?,
    firstSeenAt: String?,
    lastSeenAt: String?,
    onCopy: () -> Unit
) {
    val context = LocalContext.current
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DsSurface),
        border = BorderStroke(1.dp, DsBorder)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label is shortened in the middle and also ellipsized as a guard if it still
                // does not fit beside the copy button.
                Text(
                    shortAddressMiddle(address),
                    color = DsTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The full address is copied, not the shortened label. onCopy then lets the caller
                // show its confirmation.
                IconButton(onClick = {
                    dsCopyToClipboard(context, "dev address", address)
                    onCopy()
                }) {
                    Icon(
                        Icons.Filled.ContentCopy,
                        contentDescription = "Copy dev address to clipboard",
                        tint = DsTextSecondary
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                DsDevMintBadge(lifetimeMints ?: 0)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        "${lifetimeMints ?: 0} tokens minted (reported)",
                        color = DsTextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "Migrations: ${lifetimeMigrations ?: 0}",
                        color = DsTextSecondary,
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            // formatClockTime receives null for either date until the detail has loaded.
            Text(
                "Seen ${formatClockTime(firstSeenAt)} – ${formatClockTime(lastSeenAt)}",
                color = DsTextSecondary,
                fontSize = 11.sp
            )

            Spacer(Modifier.height(6.dp))
            Text(
                "Not an accusation — public data only",
                color = DsTextSecondary,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * A row's starred flag is read from WatchlistStore and written back through it. onStarChanged lets
 * the parent refresh the other rows.
 */
@Composable
fun DsDevTokenRow(
    row: DevTokenRow,
    devAddress: String,
    devMints: Int,
    devMigrations: Int,
    starsRevision: Int,
    onStarChanged: () -> Unit,
    onOpenToken: (TokenDetail, DevExtrasData) -> Unit
) {
    val context = LocalContext.current
    // Recomputed whenever the mint or the revision changes. For example, starring a row bumps the
    // revision from 0 to 1, and every visible row re-reads the store.
    var starred by remember(row.mint, starsRevision) {
        mutableStateOf(
            WatchlistStore.isStarred(context, row.mint)
        )
    }
    val changeFormatted = formatChangePercent(row.change24hPct)
    // Built into one sentence and merged onto the card, so a screen reader announces the row as a
    // single item. For example, a change24hPct of -3.24 adds "down 3.2 percent today", provided
    // formatChangePercent returns non-null.
    val description = buildString {
        append(row.symbol)
        append(", ${formatTokenPrice(row.usdPrice)}")
        if (changeFormatted != null) {
            // A change of exactly 0.0 counts as up. The null fallback is only a guard, because
            // this branch runs only when a formatted change exists.
            val dir = if ((row.change24hPct ?: 0.0) >= 0.0) "up" else "down"
            append(", $dir ${"%.1f".format(kotlin.math.abs(row.change24hPct ?: 0.0))} percent today")
        }
        append(", double-tap to open details")
    }
    // The dev holding percentage and the authority flags are passed as null. The counts are the
    // ones the screen resolved, with 0 for unknown.
    Card(
        onClick = {
            onOpenToken(
                row.toTokenDetail(),
                DevExtrasData(
                    mint = row.mint,
                    devAddress = devAddress,
                    devMints = devMints,
                    devMigrations = devMigrations,
                    devHoldPercent = null,
                    mintAuthorityDisabled = null,
                    freezeAuthorityDisabled = null
                )
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .mergedContentDescription(description),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DsSurface),
        elevation = CardDefaults.cardElevation(0.dp, pressedElevation = 0.dp),
        border = BorderStroke(1.dp, DsBorder)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // No image is passed, so the avatar is drawn from the symbol alone at size 40.
                DsTokenAvatar(null, row.symbol, 40)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            row.symbol,
                            color = DsTextPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The age chip and its spacer appear only when the age is known.
                        row.ageMinutes?.let {
                            Spacer(Modifier.width(6.dp))
                            DsAgeChip(formatAgeMinutes(it))
                        }
                    }
                }
                Spacer(Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        formatTokenPrice(row.usdPrice),
                        color = DsTextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    DsChangeText(row.change24hPct)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsHolderLiqLine(row.holderCount, row.liquidity)
                // The weighted spacer pushes the star toggle to the row's trailing edge.
                Spacer(Modifier.weight(1f))
                DsStarToggle(
                    starred,
                    {
                        // The toggle's return value becomes the local flag, so the icon updates at
                        // once. The stored entry uses the symbol as its name and the current time
                        // as its starred timestamp.
                        starred = WatchlistStore.toggle(
                            context,
                            WatchedToken(
                                mint = row.mint,
                                symbol = row.symbol,
                                name = row.symbol,
                                priceUsd = row.usdPrice,
                                change24hPct = row.change24hPct,
                                starredAtMs = System.currentTimeMillis()
                            )
                        )
                        // Called after the local update. Bumping the shared revision makes every
                        // other row re-read the store too.
                        onStarChanged()
                    }
                )
            }
        }
    }
}
