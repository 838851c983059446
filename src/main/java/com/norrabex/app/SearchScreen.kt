/*
 * Shows a search field and button that send the query to ApiClient.search and list the matching
 * tokens as cards, each enriched by a dev-feed row for the same mint when one is known. Feed rows
 * are fetched once, stored in the session cache, and later compositions reuse them from there.
 * Each search takes a new number, so only the most recent one may set results, error and loading.
 * A star tapped on any card bumps a shared revision that makes every card re-read the watchlist,
 * and tapping a card hands its details to onOpenToken.
 */
package com.norrabex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(
    onOpenToken: (TokenDetail, DevExtrasData?) -> Unit,
    cache: NorraBexSessionCache
) {
    // The query is saveable, so it survives recreation, while the loading, error and results
    // states below do not; after recreation the old text stays in the field and the empty state
    // shows until the user searches again.
    var query by rememberSaveable { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var results by remember { mutableStateOf<SearchResults?>(null) }
    // An empty map counts as not loaded yet; the cache value is read only when this state is first
    // created.
    var feedRows by remember { mutableStateOf(cache.searchFeedRows) }
    // Passed to every card as a remember key, so one card's star change makes all visible cards
    // re-read the watchlist.
    var starsRevision by remember { mutableIntStateOf(0) }
    // The number of the latest search; an older one's answer is dropped.
    var latestSearch by remember { mutableIntStateOf(0) }
    // Searches run in this composition-bound scope and are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Dev rows for the result cards: fetched once if the cache is empty,
    // retried once after 1.5s.
    LaunchedEffect(Unit) {
        // If the feed answered with no items, the map and the cache stay empty, so the fetch runs
        // again the next time the screen is composed.
        if (feedRows.isNotEmpty()) return@LaunchedEffect
        // Attempt 0 fails, waits 1.5s, then attempt 1 runs; if that fails too the loop ends
        // without a delay, and cards fall back to market cap.
        repeat(2) { attempt ->
            val response = runCatching { ApiClient.getDevFeed(100) }.getOrNull()
            if (response != null) {
                // If two rows share a mint, the later one wins.
                feedRows = response.items.associateBy { it.mint }
                cache.searchFeedRows = feedRows
                return@LaunchedEffect
            }
            if (attempt == 0) delay(1_500)
        }
    }

    // Called by the keyboard Search action, the Search button and the error card's retry, and
    // always reads the current query.
    fun runSearch() {
        // Empty or whitespace-only text does nothing and leaves the previous outcome on screen.
        if (query.isBlank()) return
        // Example: search A takes number 1 and search B takes 2; if A answers after B has started,
        // 1 != 2, so A's answer is dropped.
        val request = ++latestSearch
        scope.launch {
            // Old results are not cleared here; the loading branch below hides them until this
            // search finishes.
            loading = true
            error = null
            runCatching { ApiClient.search(query) }
                // A newer search is still running or done: it alone sets results and loading.
                .also { if (request != latestSearch) return@launch }
                .onSuccess { results = it }
                .onFailure { error = it.message ?: "Couldn't reach the dev sheet" }
            // A dropped search returns before this line, so only the newest search turns loading
            // off.
            loading = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                label = { Text("Symbol, name, or mint") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { runSearch() }),
                shape = RoundedCornerShape(12.dp),
                colors = dsTextFieldColors()
            )
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = { runSearch() },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DsTextPrimary,
                    contentColor = DsBackground
                )
            ) { Text("Search") }
        }

        when {
            // Branch order sets precedence: loading hides everything, and an error hides any older
            // results, since results are not reset on failure.
            loading -> InlineLoadingState("Searching")
            // The error state is read twice, and the non-null assertion relies on the check in the
            // branch condition; retry runs whatever text the field now holds.
            error != null -> DsErrorCard(
                "Couldn't reach the dev sheet",
                error!!,
                ::runSearch
            )
            // Null means no search has succeeded while this composition has been alive.
            results == null -> EmptyState("Trending Tokens", "Search by symbol, name, or mint.")
            // Shows the field's current text, which may have been edited since the search that
            // came back empty.
            results!!.tokens.isEmpty() -> EmptyState(
                "No results for '$query'",
                "Check the spelling and try again."
            )
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                val tokens = results!!.tokens
                item {
                    Text(
                        "Tokens (${tokens.size})",
                        color = DsTextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // Keys must be unique within a LazyColumn, so the results must not repeat a mint
                // address.
                items(tokens, key = { it.mintAddress }) { token ->
                    DsSearchResultCard(
                        token = token,
                        feedRow = feedRows[token.mintAddress],
                        starsRevision = starsRevision,
                        onStarChanged = { starsRevision++ },
                        onOpenToken = onOpenToken
                    )
                }
            }
        }
    }
}

/**
 * Draws one search result. When a dev-feed row is present it shows price, 24h change and dev stamp
 * chips; otherwise it shows market cap. Star state is read from WatchlistStore and written back
 * through it. A Details row expands to show the shortened mint address.
 */
@Composable
fun DsSearchResultCard(
    token: TokenBasic,
    feedRow: DevFeedItem?,
    starsRevision: Int,
    onStarChanged: () -> Unit,
    onOpenToken: (TokenDetail, DevExtrasData?) -> Unit
) {
    val context = LocalContext.current
    // Re-read the watchlist whenever any star changes.
    var starred by remember(token.mintAddress, starsRevision) {
        // Re-created when the mint or starsRevision changes, so every star toggle leads to a fresh
        // read on the next composition.
        mutableStateOf(WatchlistStore.isStarred(context, token.mintAddress))
    }
    // Kept per mint, so a reused slot does not carry another token's expanded state.
    var expanded by rememberSaveable(token.mintAddress) { mutableStateOf(false) }
    // Accessibility: one spoken summary for the whole card.
    val accessibilitySummary = buildString {
        append(token.symbol)
        append(", ${token.name}")
        if (feedRow != null) {
            append(", ${formatTokenPrice(feedRow.usdPrice)}")
            feedRow.change24hPct?.let { pct ->
                append(
                    ", ${if (pct >= 0) "up" else "down"} " +
                        "${"%.1f".format(kotlin.math.abs(pct))} percent today"
                )
            }
            append(", dev has minted ${feedRow.devMints} tokens, reported")
        } else {
            append(", market cap ${formatCurrency(token.marketCap)}")
        }
        append(", double-tap to open details")
    }
    // Feed row present: detail and extras both come from it; absent: detail comes from the basic
    // token and extras are null.
    Card(
        onClick = {
            // Prefer the feed row's richer data when it is available.
            onOpenToken(
                feedRow?.let { toTokenDetail(it) } ?: toTokenDetail(token),
                feedRow?.let { toDevExtras(it) }
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                contentDescription = accessibilitySummary
            },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DsSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
        border = BorderStroke(1.dp, DsBorder)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsTokenAvatar(imageUrl = token.imageUri, symbol = token.symbol, size = 40)
                Spacer(Modifier.width(12.dp))
                Text(
                    token.symbol,
                    color = DsTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                // The price and change column appears only with a feed row; otherwise the symbol's
                // weight pushes the star to the end.
                if (feedRow != null) {
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            formatTokenPrice(feedRow.usdPrice),
                            color = DsTextPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        DsChangeText(feedRow.change24hPct)
                    }
                }
                DsStarToggle(
                    starred = starred,
                    onToggle = {
                        starred = WatchlistStore.toggle(
                            context,
                            WatchedToken(
                                mint = token.mintAddress,
                                symbol = token.symbol,
                                name = token.name,
                                priceUsd = feedRow?.usdPrice,
                                change24hPct = feedRow?.change24hPct,
                                starredAtMs = System.currentTimeMillis()
                            )
                        )
                        onStarChanged()
                    }
                )
            }
            Text(
                token.name,
                color = DsTextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(8.dp))
            if (feedRow != null) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Urgent from 10 mints up: 9 is plain and 10 is urgent.
                    DsStampChip(
                        text = "DEV ×${feedRow.devMints}",
                        urgent = feedRow.devMints >= 10,
                        contentDescription = "Dev has minted ${feedRow.devMints} tokens, reported"
                    )
                    // A missing hold percent counts as 0.0 for urgency, so it never marks the chip
                    // urgent.
                    DsStampChip(
                        text = "Holds ${formatHoldPercent(feedRow.devHoldPercent)}",
                        urgent = (feedRow.devHoldPercent ?: 0.0) >= 10.0,
                        contentDescription = "Deployer holds " +
                            "${formatHoldPercent(feedRow.devHoldPercent)} of supply, reported"
                    )
                    // Only an explicit false shows the chip; null, meaning unknown, shows nothing,
                    // just like true.
                    if (feedRow.mintAuthorityDisabled == false) {
                        DsStampChip(
                            text = "MINT ✗",
                            urgent = true,
                            contentDescription = "Mint authority is enabled"
                        )
                    }
                    if (feedRow.freezeAuthorityDisabled == false) {
                        DsStampChip(
                            text = "FREEZE ✗",
                            urgent = true,
                            contentDescription = "Freeze authority is enabled"
                        )
                    }
                }
            } else {
                // Without a feed row, market cap is the only figure shown.
                Text(
                    "MC ${formatCurrency(token.marketCap)}",
                    color = DsTextSecondary,
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(4.dp))
            // The whole full-width row is the tap target, and the padding after clickable enlarges
            // that area.
            Text(
                text = if (expanded) "Details ▴" else "Details ▾",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .padding(vertical = 8.dp),
                color = DsTextSecondary,
                fontSize = 12.sp
            )
            if (expanded) {
                // Shortened mint address.
                Text(
                    shortAddressMiddle(token.mintAddress),
                    color = DsTextSecondary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
