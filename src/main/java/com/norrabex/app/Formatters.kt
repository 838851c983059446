/*
 * Formatting helpers shared by the screens, a clipboard helper, and mappers that build a
 * TokenDetail or DevExtrasData from feed, basic and dev token records. Numbers are formatted with
 * Locale.US, so separators do not follow the device locale. The mappers set numbers missing from
 * the source to 0 and a missing price to null, which is what the detail screen reads as unknown.
 */
package com.norrabex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10

/** Known launchpad ids and their display names, in the filter row's order. */
internal val KNOWN_LAUNCHPADS: Map<String, String> = linkedMapOf(
    "pump.fun" to "Pump.fun",
    "bonk" to "Bonk",
    "believe" to "Believe",
)

/**
 * A 24-hour pattern, so 2 pm reads "14:00".
 */
private val CLOCK_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)

/** First 4 and last 4 characters with an ellipsis between; short addresses stay whole. */
fun shortAddressMiddle(address: String): String =
    if (address.length <= 10) address else "${address.take(4)}…${address.takeLast(4)}"

/**
 * If the system service is not a ClipboardManager, the safe cast gives null and nothing is copied,
 * with no error.
 */
fun dsCopyToClipboard(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    clipboard?.setPrimaryClip(ClipData.newPlainText(label, text))
}

/** "$1.23" from 1 up; below 1 about four significant digits ("$0.004521"); "—" when unknown. */
fun formatTokenPrice(price: Double?): String {
    if (price == null) return "—"
    // At 1 and above, and at exactly 0, two decimals with grouping are used: 1234.5 gives
    // "$1,234.50", 0 gives "$0.00" and -2.5 gives "$-2.50".
    if (abs(price) >= 1.0 || price == 0.0) return String.format(Locale.US, "$%,.2f", price)
    // The number of decimals is 3 minus floor(log10|p|). For 0.004521, floor is -3, so 6 decimals
    // give "$0.004521"; for 0.5, floor is -1, so 4 decimals give "$0.5000". The count is capped at
    // 12, so prices below 1e-9 show fewer significant digits.
    val decimals = (3 - floor(log10(abs(price))).toInt()).coerceIn(2, 12)
    return String.format(Locale.US, "$%.${decimals}f", price)
}

/** "+12.3%" / "-4.5%", null when unknown. */
fun formatChangePercent(pct: Double?): String? =
    pct?.let { String.format(Locale.US, "%+.1f%%", it) }

/**
 * One decimal and no sign, with "n/a" when unknown: 12.345 gives "12.3%".
 */
fun formatHoldPercent(pct: Double?): String =
    pct?.let { String.format(Locale.US, "%.1f%%", it) } ?: "n/a"

/** "950", "1.2K", "3.4M", "5.6B". Thresholds sit at the rounding edge, so 999,960 reads "1.0M". */
fun formatCompact(value: Double): String {
    // The thresholds compare the absolute value, so negatives get the same suffix: -1500 gives
    // "-1.5K". 999.4 prints "999", while 999.5, which %.0f would round to "1000", becomes "1.0K".
    val size = abs(value)
    return when {
        size >= 999_950_000.0 -> String.format(Locale.US, "%.1fB", value / 1_000_000_000.0)
        size >= 999_950.0 -> String.format(Locale.US, "%.1fM", value / 1_000_000.0)
        size >= 999.5 -> String.format(Locale.US, "%.1fK", value / 1_000.0)
        else -> String.format(Locale.US, "%.0f", value)
    }
}

/**
 * Only prefixes "$" to formatCompact, so a negative value reads "$-1.5K".
 */
fun formatCurrency(value: Double): String = "$" + formatCompact(value)

/** "45m", "3h", "2d". */
fun formatAgeMinutes(minutes: Int): String {
    // Negatives read "0m", and integer division truncates: 119 gives "1h" and 2879 gives "1d".
    val m = minutes.coerceAtLeast(0)
    return when {
        m < 60 -> "${m}m"
        m < 24 * 60 -> "${m / 60}h"
        else -> "${m / (24 * 60)}d"
    }
}

/** An ISO-8601 time with offset ("2024-05-01T12:30:00Z") as local "HH:mm"; "—" when missing or unreadable. */
fun formatClockTime(iso: String?): String {
    // A null, empty or whitespace-only input returns the dash before any parsing is tried.
    if (iso.isNullOrBlank()) return "—"
    return runCatching {
        // The parse needs an offset, so a time without one throws and gives "—". The result is
        // shown in the device's zone: 12:30Z reads "14:30" on a UTC+2 device.
        OffsetDateTime.parse(iso.trim()).atZoneSameInstant(ZoneId.systemDefault()).format(CLOCK_FORMAT)
    }.getOrDefault("—")
}

/** Display name of a launchpad id, the id itself when unknown, null for null or blank. */
fun launchpadDisplay(id: String?): String? {
    // An unknown id comes back as it was, for example "raydium" stays "raydium".
    if (id.isNullOrBlank()) return null
    return KNOWN_LAUNCHPADS[id] ?: id
}

/**
 * A missing mcap or holderCount becomes 0, volume is always 0 here, and content is empty, so the
 * detail screen shows no post text or volume.
 */
fun toTokenDetail(item: DevFeedItem): TokenDetail = TokenDetail(
    mintAddress = item.mint,
    content = "",
    tokenName = item.name,
    tokenSymbol = item.symbol,
    imageUri = item.icon,
    price = item.usdPrice,
    marketCap = item.mcap ?: 0.0,
    volume24h = 0.0,
    holderCount = item.holderCount?.toDouble() ?: 0.0,
)

/**
 * The price is null, so the detail shows "—", and holders are 0, so the holder count is left out
 * of the summary.
 */
fun toTokenDetail(token: TokenBasic): TokenDetail = TokenDetail(
    mintAddress = token.mintAddress,
    content = "",
    tokenName = token.name,
    tokenSymbol = token.symbol,
    imageUri = token.imageUri,
    price = null,
    marketCap = token.marketCap,
    volume24h = token.volume24h,
    holderCount = 0.0,
)

/** A dev's token row knows only its symbol, so the symbol also serves as the name. */
fun DevTokenRow.toTokenDetail(): TokenDetail = TokenDetail(
    mintAddress = mint,
    content = "",
    tokenName = symbol,
    tokenSymbol = symbol,
    imageUri = null,
    price = usdPrice,
    marketCap = 0.0,
    volume24h = 0.0,
    holderCount = holderCount?.toDouble() ?: 0.0,
)

/**
 * The arguments are positional, so their order must match DevExtrasData's constructor parameters.
 */
fun toDevExtras(item: DevFeedItem): DevExtrasData = DevExtrasData(
    item.mint,
    item.devAddress,
    item.devMints,
    item.devMigrations,
    item.devHoldPercent,
    item.mintAuthorityDisabled,
    item.freezeAuthorityDisabled,
)
