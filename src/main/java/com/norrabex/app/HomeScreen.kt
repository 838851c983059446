/*
 * Shows a feed of token launches. LaunchFeedScreen holds the list, stale flag, cache age and load
 * status in Compose state seeded from NorraBexSessionCache, and fetches through
 * ApiClient.getDevFeed. Every successful fetch is written back to the cache, so a later
 * composition starts from it. Filter changes, pull-to-refresh and the error card's retry all go
 * through one local load function, which numbers each request so that only the newest answer is
 * applied. Each item is drawn by DsLaunchCard, which builds a spoken summary, shows chips for the
 * deployer and authority flags, and toggles a watchlist star. Starring bumps a counter that every
 * card reads.
 */
package com.norrabex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Dev launch feed: a filterable, pull-to-refresh list of fresh launches with
 * the deployer's record attached.
 */
@Composable
fun LaunchFeedScreen(
    onOpenToken: (TokenDetail, DevExtrasData?) -> Unit,
    cache: NorraBexSessionCache
) {
    // Seeding from the cache lets a return to this screen show the last list at once. The cache is
    // updated together with this state on every successful fetch, so the two stay in step.
    var items by remember { mutableStateOf(cache.feedItems) }
    var stale by remember { mutableStateOf(cache.feedStale) }
    var cacheAgeSeconds by remember { mutableStateOf(cache.feedCacheAgeSeconds) }
    // Starts true only when the cache is empty, so skeleton rows appear only when there is nothing
    // to show.
    var loading by remember { mutableStateOf(cache.feedItems.isEmpty()) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only the filter is rememberSaveable, so it outlives activity recreation. The remembered
    // values are re-seeded from the cache instead.
    var filter by rememberSaveable { mutableStateOf<String?>(null) }
    // Passed to every card as a remember key. Bumping it makes each card read its starred flag
    // again from WatchlistStore.
    var starsVersion by remember { mutableIntStateOf(0) }
    // The filter the shown items were fetched for, and the number of the latest load.
    var itemsFilter by remember { mutableStateOf(filter) }
    var latestLoad by remember { mutableIntStateOf(0) }
    // The scope is tied to this composition, so loads still in flight are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()

    // A fetch that fails while a list for the same filter is already shown leaves that list in
    // place and sets no error. A list for another filter is dropped with its stale flag, so the
    // error text is kept only when there is nothing else to display.
    fun load(selectedFilter: String? = filter, isRefresh: Boolean = false) {
        // The number is taken before launching. For example, picking filter A and then B quickly
        // gives requests 1 and 2. When A's answer arrives, latestLoad is already 2, so A returns
        // early and also skips resetting loading and refreshing, which B's load does instead.
        val request = ++latestLoad
        scope.launch {
            // A refresh shows the pull indicator. Otherwise the progress bar and skeleton appear
            // only when no list is shown.
            if (isRefresh) refreshing = true else if (items.isEmpty()) loading = true
            // Cleared before the request, so a retry leaves the error card and a failure is
            // decided afresh.
            error = null
            // Any exception from the call is captured into the Result, so the success and failure
            // branches below run inside this coroutine and never reach the scope.
            runCatching { ApiClient.getDevFeed(limit = 50, launchpad = selectedFilter) }
                // A newer load started meanwhile: its answer, not this older one, is shown.
                .also { if (request != latestLoad) return@launch }
                .onSuccess { resp ->
                    itemsFilter = selectedFilter
                    items = resp.items
                    stale = resp.stale
                    cacheAgeSeconds = resp.cacheAgeSeconds
                    cache.feedItems = resp.items
                    cache.feedStale = resp.stale
                    cache.feedCacheAgeSeconds = resp.cacheAgeSeconds
                }
                .onFailure {
                    // Example: the list shown is for one launchpad, the user picks another, and
                    // the fetch fails. The old list and the cached copy are cleared, so the error
                    // card appears. A failed refresh of the same filter keeps the list and shows
                    // no error.
                    if (selectedFilter != itemsFilter) {
                        items = emptyList(); stale = false
                        cache.feedItems = emptyList(); cache.feedStale = false
                    }
                    // Falls back to a fixed text when the exception has no message.
                    if (items.isEmpty()) error = it.message ?: "Couldn't reach the dev sheet"
                }
            // Both flags are reset after success or failure, but not when a newer request took
            // over.
            loading = false
            refreshing = false
        }
    }

    // Keyed on Unit, so it runs once per entry into composition. When cached items exist, no fetch
    // starts until the user pulls or changes the filter.
    LaunchedEffect(Unit) { if (items.isEmpty()) load() }

    Column(modifier = Modifier.fillMaxSize()) {
        // When a list is shown, the filter change counts as a refresh, so the old list stays under
        // the pull indicator rather than being replaced by skeleton rows.
        DsFilterRow(selected = filter, onSelected = { next ->
            filter = next
            load(selectedFilter = next, isRefresh = items.isNotEmpty())
        })
        // Shown only when the response was marked stale, with the age it reported.
        if (stale) DsStaleBanner(cacheAgeSeconds)
        if (loading) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = DsTextPrimary,
                trackColor = DsRaised
            )
        }

        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { load(isRefresh = true) },
            modifier = Modifier.fillMaxSize()
        ) {
            // The order matters: loading wins over everything. The error is set only when no items
            // remain, so the error card and the list are never both due.
            when {
                loading -> {
                    Column(modifier = Modifier.fillMaxSize()) { repeat(3) { DsSkeletonRow() } }
                }
                error != null -> {
                    DsErrorCard(title = "Couldn't reach the dev sheet", detail = error!!, onRetry = { load() })
                }
                items.isEmpty() -> {
                    EmptyState(
                        title = "No launches seen yet — pulling the tape…",
                        subtitle = "Fresh Solana launches land here with the deployer's record attached."
                    )
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Keying by mint keeps each card's remembered state with its token when
                        // the list changes. Mints must be unique within a response, since
                        // LazyColumn rejects duplicate keys.
                        items(items, key = { it.mint }) { item ->
                            DsLaunchCard(item, onOpenToken, starsVersion) { starsVersion++ }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun DsLaunchCard(
    row: DevFeedItem,
    onOpenToken: (TokenDetail, DevExtrasData?) -> Unit,
    starsRevision: Int,
    onStarChanged: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on the shared revision and the mint, so any star toggle on the screen makes every card
    // read WatchlistStore again.
    var starred by remember(starsRevision, row.mint) {
        mutableStateOf(WatchlistStore.isStarred(context, row.mint))
    }
    // Keyed on the mint, so the expanded state survives recreation and does not carry over to a
    // different token at this position.
    var detailsOpen by rememberSaveable(row.mint) { mutableStateOf(false) }
    // Spoken summary of the card for screen readers.
    val description = buildString {
        append(row.symbol)
        if (row.name.isNotBlank() && row.name != row.symbol) append(", ${row.name}")
        append(", ${formatTokenPrice(row.usdPrice)}")
        row.change24hPct?.let { pct ->
            val direction = if (pct >= 0.0) "up" else "down"
            // A change of exactly zero reads as "up". The format uses the default locale, so the
            // decimal separator can be a comma.
            append(", $direction ${String.format("%.1f", abs(pct))} percent today")
        }
        append(", dev has minted ${row.devMints} tokens, reported")
        append(", holds ${formatHoldPercent(row.devHoldPercent)} of supply")
        append(", double-tap to open details")
    }

    // A tap converts the row into the detail and extras objects that onOpenToken expects.
    Card(
        onClick = { onOpenToken(toTokenDetail(row), toDevExtras(row)) },
        modifier = Modifier.fillMaxWidth().mergedContentDescription(description),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DsSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
        border = BorderStroke(1.dp, DsBorder)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Row 1 — identity + price.
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsTokenAvatar(imageUrl = row.icon, symbol = row.symbol, size = 40)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = row.symbol,
                            color = DsTextPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.width(6.dp))
                        DsAgeChip(formatAgeMinutes(row.ageMinutes))
                    }
                    Text(
                        text = row.name,
                        color = DsTextSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = formatTokenPrice(row.usdPrice),
                        color = DsTextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    DsChangeText(row.change24hPct)
                }
            }

            Spacer(Modifier.height(10.dp))

            // Row 2 — stamp chips.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Marked urgent at 10 or more mints by the deployer.
                DsStampChip(
                    text = "DEV ×${row.devMints}",
                    urgent = row.devMints >= 10,
                    contentDescription = "Dev has minted ${row.devMints} tokens, reported"
                )
                DsStampChip(
                    text = "Holds ${formatHoldPercent(row.devHoldPercent)}",
                    urgent = (row.devHoldPercent ?: 0.0) >= 10.0,
                    contentDescription = "Deployer holds ${formatHoldPercent(row.devHoldPercent)} of supply, reported"
                )
                // Compared with false so that a null flag, meaning unknown, shows no chip. Only an
                // explicit false does.
                if (row.mintAuthorityDisabled == false) {
                    DsStampChip(
                        text = "MINT ✗",
                        urgent = true,
                        contentDescription = "Mint authority is enabled"
                    )
                }
                if (row.freezeAuthorityDisabled == false) {
                    DsStampChip(
                        text = "FREEZE ✗",
                        urgent = true,
                        contentDescription = "Freeze authority is enabled"
                    )
                }
                // Shown only when a label is present. The label is upper-cased for display but
                // spoken as given.
                row.organicScoreLabel?.let { label ->
                    DsStampChip(
                        text = "ORGANIC: ${label.uppercase()}",
                        urgent = false,
                        contentDescription = "Organic score $label, upstream heuristic"
                    )
                }
            }

            Spacer(Modifier.height(10.dp))

            // Row 3 — holders/liquidity/launchpad + star.
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsHolderLiqLine(row.holderCount, row.liquidity)
                Spacer(Modifier.weight(1f))
                // The launchpad chip appears only when launchpadDisplay returns a name.
                launchpadDisplay(row.launchpad)?.let { pad ->
                    DsStampChip(text = pad, urgent = false, contentDescription = "Launched on $pad")
                }
                // The store's return value becomes the new starred state. onStarChanged then bumps
                // the feed's revision so every card rereads the store.
                DsStarToggle(
                    starred = starred,
                    onToggle = {
                        starred = WatchlistStore.toggle(
                            context,
                            WatchedToken(
                                row.mint,
                                row.symbol,
                                row.name,
                                row.usdPrice,
                                row.change24hPct,
                                System.currentTimeMillis()
                            )
                        )
                        onStarChanged()
                    }
                )
            }

            Spacer(Modifier.height(4.dp))
            // The whole padded row is the tap target. The arrow shows whether the details are
            // open.
            Text(
                text = if (detailsOpen) "Details ▴" else "Details ▾",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { detailsOpen = !detailsOpen }
                    .padding(vertical = 8.dp),
                color = DsTextSecondary,
                fontSize = 12.sp
            )
            // Details are composed only while open.
            if (detailsOpen) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = shortAddressMiddle(row.mint),
                        modifier = Modifier.weight(1f),
                        color = DsTextSecondary,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    // Copies the full mint, although the text beside it is shortened.
                    IconButton(
                        onClick = { dsCopyToClipboard(context, "mint", row.mint) },
                        content = { DsGlyphIcon("⧉", DsTextSecondary) }
                    )
                }
                Text(
                    text = "5m: ${row.netBuyers5m} net buyers · ${row.buys5m} buys / ${row.sells5m} sells",
                    color = DsTextSecondary,
                    fontSize = 11.sp
                )
                // A missing top-holders share or market cap shows as "n/a". The percentage has one
                // decimal in the default locale.
                Text(
                    text = "Top holders ${row.topHoldersPercent?.let { "${String.format("%.1f", it)}%" } ?: "n/a"} · MC ${row.mcap?.let { "\$${formatCompact(it)}" } ?: "n/a"}",
                    color = DsTextSecondary,
                    fontSize = 11.sp
                )
            }
        }
    }
}

@Composable
fun DsAgeChip(text: String) {
    // A 999.dp corner radius exceeds the chip's height, so both ends are fully rounded.
    Surface(shape = RoundedCornerShape(999.dp), color = DsRaised, contentColor = DsTextSecondary) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
