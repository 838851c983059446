package com.norrabex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * SharedPreferences-backed starred-token list. Stores the minimum per-token
 * fields needed to re-render a row: symbol, name, optional price/24h, and
 * the ms timestamp the user pressed the star.
 *
 * Storage shape (single prefs file):
 *   STRING_SET  "watched_mints"          set of mint addresses
 *   STRING      "entry_<mint>"           JSON blob per mint
 *
 * Entries are de-duped on mint. Callers toggle via [toggle] and read via
 * [isStarred] / [starredTokens].
 */
object WatchlistStore {
  private const val PREFS_NAME = "norrabex_watchlist"
  private const val KEY_MINTS = "watched_mints"
  private const val KEY_ENTRY_PREFIX = "entry_"

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  /** Starred tokens sorted by symbol, case-insensitively. */
  fun starredTokens(context: Context): List<WatchedToken> {
    val p = prefs(context)
    val mints = p.getStringSet(KEY_MINTS, emptySet()) ?: emptySet()
    // A mint with no stored entry reads as "{}", so its symbol falls back to the mint and
    // starredAtMs to 0.
    return mints.map { mint ->
      val raw = p.getString(KEY_ENTRY_PREFIX + mint, "{}") ?: "{}"
      // A corrupt entry falls back to an empty object so the mint still shows.
      val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
      WatchedToken(
        mint = mint,
        symbol = json.optString("symbol", mint),
        name = json.optString("name"),
        priceUsd = if (json.has("priceUsd") && !json.isNull("priceUsd")) json.optDouble("priceUsd")
                   else null,
        change24hPct = if (json.has("change24hPct") && !json.isNull("change24hPct"))
                         json.optDouble("change24hPct") else null,
        starredAtMs = json.optLong("starredAtMs", 0L),
      )
    }.sortedBy { it.symbol.lowercase() }
  }

  fun isStarred(context: Context, mint: String): Boolean =
    (prefs(context).getStringSet(KEY_MINTS, emptySet()) ?: emptySet()).contains(mint)

  /** Toggle a token in/out of the watchlist. Returns the new starred state. */
  fun toggle(context: Context, token: WatchedToken): Boolean {
    val p = prefs(context)
    // Copy before editing, because SharedPreferences forbids modifying the set getStringSet
    // returns, and writing that same instance back may not persist.
    val current = (p.getStringSet(KEY_MINTS, emptySet()) ?: emptySet()).toMutableSet()
    if (current.contains(token.mint)) {
      current.remove(token.mint)
      p.edit()
        .putStringSet(KEY_MINTS, current)
        .remove(KEY_ENTRY_PREFIX + token.mint)
        .apply()
      return false
    }
    current.add(token.mint)
    // putOpt skips a null price or change, so the key is absent and starredTokens reads it back as
    // null.
    val entry = JSONObject()
      .put("symbol", token.symbol)
      .put("name", token.name)
      .putOpt("priceUsd", token.priceUsd)
      .putOpt("change24hPct", token.change24hPct)
      .put("starredAtMs", token.starredAtMs)
    // The set and the entry go through one editor so apply() commits both together; this process
    // sees them at once, and the disk write happens later.
    p.edit()
      .putStringSet(KEY_MINTS, current)
      .putString(KEY_ENTRY_PREFIX + token.mint, entry.toString())
      .apply()
    return true
  }

  /**
   * An absent mint still rewrites an unchanged set, so the call has no lasting effect.
   */
  fun unstar(context: Context, mint: String) {
    val p = prefs(context)
    val current = (p.getStringSet(KEY_MINTS, emptySet()) ?: emptySet()).toMutableSet()
    current.remove(mint)
    p.edit()
      .putStringSet(KEY_MINTS, current)
      .remove(KEY_ENTRY_PREFIX + mint)
      .apply()
  }
}
