/*
 * Wraps the app's HTTP backend as suspend functions that return app model objects. Each public
 * call moves to Dispatchers.IO, builds a path (URL-encoding most string parameters) and hands it
 * to one of two blocking helpers: request, for GET or POST with 15s connect and 20s read timeouts,
 * or getJsonLong, for GET with 30s timeouts. Both helpers throw on a non-2xx status and return the
 * body as a JSONObject. Most callers then unwrap a "data" object and map fields with org.json opt
 * readers, so missing keys become defaults or nulls instead of errors. No state is kept between
 * calls, and the base URL is reread from the system property on every request.
 */
package com.norrabex.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    /** The system property norrabex.api.url points the client at another backend. */
    private val baseUrl: String
        get() = System.getProperty("norrabex.api.url", "https://api.backend.example/api")

    /**
     * Blocking network work runs on Dispatchers.IO, so callers may invoke this from the main
     * thread.
     */
    suspend fun getFeed(): List<FeedItem> = withContext(Dispatchers.IO) {
        val response = getJson("/feed?limit=20")
        val data = response.opt("data")
        // Accepts "data" as a JSON array or as a string that holds one. Any other shape, including
        // a missing key, gives an empty list. A string that is not valid array JSON makes the
        // JSONArray constructor throw.
        val items = when (data) {
            is JSONArray -> data
            is String -> JSONArray(data)
            else -> JSONArray()
        }
        buildList {
            for (index in 0 until items.length()) {
                // getJSONObject throws when an element is not an object, so one malformed entry
                // fails the whole feed.
                add(parseFeedItem(items.getJSONObject(index)))
            }
        }
    }

    suspend fun search(query: String): SearchResults = withContext(Dispatchers.IO) {
        // URLEncoder applies form encoding, so "a b&c" is sent as "a+b%26c". This keeps user text
        // from adding its own query parameters.
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val response = getJson("/search?q=$encodedQuery&type=all&limit=20")
        // A missing "data" object, or a missing array inside it, produces empty result lists
        // rather than an error.
        val data = response.optJSONObject("data") ?: JSONObject()
        val tokens = data.optJSONArray("tokens") ?: JSONArray()
        val tweets = data.optJSONArray("tweets") ?: JSONArray()
        SearchResults(
            tokens = buildList {
                for (index in 0 until tokens.length()) {
                    add(parseTokenBasic(tokens.getJSONObject(index)))
                }
            },
            tweets = buildList {
                for (index in 0 until tweets.length()) {
                    val tweet = tweets.getJSONObject(index)
                    // tweetId falls back to the element's position, so the third tweet without an
                    // id gets "2". That id is only unique within this one response.
                    add(
                        TweetResult(
                            tweetId = tweet.optString("tweetId", index.toString()),
                            content = tweet.optString("content"),
                            hasToken = tweet.optBoolean("hasToken"),
                        ),
                    )
                }
            },
        )
    }

    suspend fun parseTweet(url: String): TweetPreview = withContext(Dispatchers.IO) {
        val encodedUrl = URLEncoder.encode(url, "UTF-8")
        val response = getJson("/twitter/parse?url=$encodedUrl")
        // Uses the "data" object when present and the top-level object otherwise. This is the same
        // rule as payloadObject, written inline.
        val data = response.optJSONObject("data") ?: response
        TweetPreview(
            authorName = data.optString("authorName", "Unknown"),
            authorUsername = data.optString("authorUsername", "unknown"),
            content = data.optString("content"),
        )
    }

    suspend fun createTokenFromTwitter(
        twitterLink: String,
        walletAddress: String,
        buyAmount: String,
    ): CreationResponse = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("twitterLink", twitterLink)
            .put("walletAddress", walletAddress)
            .put("buyAmount", buyAmount)
        // The three values go into the JSON body as given. A response without "transaction" yields
        // an empty string, not null.
        val response = payloadObject(postJson("/create/meteora-pool/create", payload))
        CreationResponse(transaction = response.optString("transaction"))
    }

    /**
     * Buy and sell differ only in the endpoint; both build the same body through prepareSwap.
     */
    suspend fun prepareBuy(walletAddress: String, amount: Double, tokenMint: String?): SwapPreparation =
        prepareSwap("/swap/prepare-buy", walletAddress, amount, tokenMint)

    suspend fun prepareSell(walletAddress: String, amount: Double, tokenMint: String?): SwapPreparation =
        prepareSwap("/swap/prepare-sell", walletAddress, amount, tokenMint)

    suspend fun getSwapQuote(tokenMint: String, type: String, amount: Double): SwapQuote =
        withContext(Dispatchers.IO) {
            // type and amount are inserted without encoding. amount uses Double's string form, so
            // 0.5 is sent as 0.5 but 0.0001 is sent as 1.0E-4.
            val response = payloadObject(
                getJson("/swap/quote?tokenMint=${URLEncoder.encode(tokenMint, "UTF-8")}&type=$type&amount=$amount"),
            )
            // outputAmount stays as text and defaults to "0.00". A missing or blank priceImpact
            // becomes null.
            SwapQuote(
                outputAmount = response.optString("outputAmount", "0.00"),
                priceImpact = response.optString("priceImpact").takeIf(String::isNotBlank),
            )
        }

    suspend fun getWalletBalance(walletAddress: String, tokenMint: String): WalletBalance =
        withContext(Dispatchers.IO) {
            val response = payloadObject(
                getJson(
                    "/wallet/balance?walletAddress=${URLEncoder.encode(walletAddress, "UTF-8")}&tokenMint=${URLEncoder.encode(tokenMint, "UTF-8")}",
                ),
            )
            // A missing "tokens" array means the loop never runs and the token balance stays 0.0.
            val tokens = response.optJSONArray("tokens") ?: JSONArray()
            var tokenBalance = 0.0
            // The scan stops at the first entry whose mintAddress equals tokenMint exactly. With
            // no match the balance stays 0.0, so a token that is not held looks the same as a zero
            // balance.
            for (index in 0 until tokens.length()) {
                val token = tokens.getJSONObject(index)
                if (token.optString("mintAddress") == tokenMint) {
                    tokenBalance = token.optDouble("uiAmount", 0.0)
                    break
                }
            }
            // sol defaults to 0.0 when the field is absent or not a number.
            WalletBalance(
                sol = response.optDouble("sol", 0.0),
                token = tokenBalance,
            )
        }

    suspend fun getRecentTrades(address: String, limit: Int): List<Trade> =
        withContext(Dispatchers.IO) {
            // The address is encoded as a path segment; limit is passed through without bounds
            // checking.
            val response = payloadObject(
                getJson("/birdeye/solana/${URLEncoder.encode(address, "UTF-8")}/recent-trades?limit=$limit"),
            )
            val trades = response.optJSONArray("trades") ?: JSONArray()
            buildList {
                for (index in 0 until trades.length()) {
                    val trade = trades.getJSONObject(index)
                    // Each timestamp goes through formatTradeTime, so time holds either a local
                    // HH:mm:ss clock time or the raw text.
                    add(
                        Trade(
                            type = trade.optString("type"),
                            amount = trade.optDouble("amount", 0.0),
                            price = trade.optDouble("price", 0.0),
                            time = formatTradeTime(trade.optString("timestamp")),
                        ),
                    )
                }
            }
        }

    suspend fun claimCreatorTradingFee(creator: String, payer: String, pool: String): ClaimFeeResponse =
        withContext(Dispatchers.IO) {
            // Both maximum amounts are sent as JSON strings, not JSON numbers.
            val payload = JSONObject()
                .put("creator", creator)
                .put("payer", payer)
                .put("pool", pool)
                .put("maxBaseAmount", "18446744073709551615")
                .put("maxQuoteAmount", "18446744073709551615")

            val response = payloadObject(postJson("/create/meteora-pool/claim-creator-trading-fee2", payload))
            // success defaults to true when the body has no "success" field, so a body holding
            // only a transaction reads as a success. Blank transaction or error text becomes null.
            ClaimFeeResponse(
                success = response.optBoolean("success", true),
                transaction = response.optString("transaction").takeIf(String::isNotBlank),
                error = response.optString("error").takeIf(String::isNotBlank),
            )
        }

    suspend fun getPoolsByCreator(walletAddress: String): CreatorPoolsResponse =
        withContext(Dispatchers.IO) {
            // The "data" unwrapping is done inline here; it behaves like payloadObject.
            val response = getJson(
                "/create/meteora-pool/get-pools-fees-by-creator?creator=${URLEncoder.encode(walletAddress, "UTF-8")}",
            ).let { it.optJSONObject("data") ?: it }
            val pools = response.optJSONArray("pools") ?: JSONArray()
            CreatorPoolsResponse(
                pools = buildList {
                    for (index in 0 until pools.length()) {
                        val pool = pools.getJSONObject(index)
                        // A pool without a "fees" object reports a creator fee of "0". Fee values
                        // are kept as text.
                        val fees = pool.optJSONObject("fees") ?: JSONObject()
                        add(
                            CreatorPool(
                                poolAddress = pool.optString("poolAddress"),
                                baseMint = pool.optString("baseMint"),
                                tokenName = pool.optString("tokenName").takeIf(String::isNotBlank),
                                tokenSymbol = pool.optString("tokenSymbol").takeIf(String::isNotBlank),
                                creatorQuoteFee = fees.optString("creatorQuoteFee", "0"),
                            ),
                        )
                    }
                },
                totalFees = response.optString("totalFees", "0"),
            )
        }

    /**
     * Shared by prepareBuy and prepareSell; only the endpoint differs.
     */
    private suspend fun prepareSwap(
        endpoint: String,
        walletAddress: String,
        amount: Double,
        tokenMint: String?,
    ): SwapPreparation =
        withContext(Dispatchers.IO) {
            // In org.json, putting a null value removes the key. So when tokenMint is null, the
            // field is left out of the body instead of being sent as JSON null.
            val payload = JSONObject()
                .put("walletAddress", walletAddress)
                .put("amount", amount)
                .put("tokenMint", tokenMint)
            val response = payloadObject(postJson(endpoint, payload))
            // expectedOutput is null when the field is missing, JSON null or not numeric, while a
            // missing transaction gives an empty string.
            SwapPreparation(
                transaction = response.optString("transaction"),
                expectedOutput = optNullableDouble(response, "expectedOutput"),
            )
        }

    /**
     * A missing "token" object becomes an empty one, so every token field takes its default.
     * postId falls back to the token's mint address, and is empty when both are absent.
     */
    private fun parseFeedItem(item: JSONObject): FeedItem {
        val token = item.optJSONObject("token") ?: JSONObject()
        // price may be null, but marketCap, volume24h and holderCount fall back to 0.0. A consumer
        // cannot tell a zero value from an absent one for those three.
        return FeedItem(
            postId = item.optString("postId", token.optString("mintAddress")),
            authorName = item.optString("authorName", "Unknown"),
            authorUsername = item.optString("authorUsername", "unknown"),
            authorAvatar = item.optString("authorAvatar").takeIf(String::isNotBlank),
            content = item.optString("content"),
            mediaUrl = item.optString("mediaUrl").takeIf(String::isNotBlank),
            videoUrl = item.optString("videoUrl").takeIf(String::isNotBlank),
            videoCoverUrl = item.optString("videoCoverUrl").takeIf(String::isNotBlank),
            sourceUrl = item.optString("sourceUrl").takeIf(String::isNotBlank),
            mintAddress = token.optString("mintAddress"),
            tokenName = token.optString("name", "Unknown Token"),
            tokenSymbol = token.optString("symbol", "UNKNOWN"),
            imageUri = token.optString("imageUri").takeIf(String::isNotBlank),
            price = optNullableDouble(token, "price"),
            marketCap = token.optDouble("marketCap", 0.0),
            volume24h = token.optDouble("volume24h", 0.0),
            holderCount = token.optDouble("holderCount", 0.0),
        )
    }

    /**
     * Builds the smaller token record used in search results, with the same name and symbol
     * defaults as parseFeedItem.
     */
    private fun parseTokenBasic(token: JSONObject): TokenBasic =
        TokenBasic(
            mintAddress = token.optString("mintAddress"),
            name = token.optString("name", "Unknown Token"),
            symbol = token.optString("symbol", "UNKNOWN"),
            imageUri = token.optString("imageUri").takeIf(String::isNotBlank),
            marketCap = token.optDouble("marketCap", 0.0),
            volume24h = token.optDouble("volume24h", 0.0),
        )

    // ---------- Dev analytics ----------

    /**
     * Dev feed: tokens enriched with dev metadata, optionally filtered by `launchpad`.
     */
    suspend fun getDevFeed(limit: Int = 50, launchpad: String? = null): DevFeedResponse =
        withContext(Dispatchers.IO) {
            // A null or blank launchpad is left out. For example, limit 50 with no launchpad gives
            // "/devs/feed?limit=50", while launchpad "x y" adds "&launchpad=x+y".
            val query = buildString {
                append("/devs/feed?limit=$limit")
                if (!launchpad.isNullOrBlank()) {
                    append("&launchpad=")
                    append(URLEncoder.encode(launchpad, "UTF-8"))
                }
            }
            // The dev endpoints use the longer timeouts and read "items" from the top level, with
            // no "data" unwrapping.
            val response = getJsonLong(query)
            val items = response.optJSONArray("items") ?: JSONArray()
            // Missing metadata falls back to a 24-hour window, not stale, and a cache age of 0.
            DevFeedResponse(
                items = buildList(items.length()) {
                    for (index in 0 until items.length()) {
                        add(parseDevFeedItem(items.getJSONObject(index)))
                    }
                },
                windowHours = response.optInt("windowHours", 24),
                stale = response.optBoolean("stale", false),
                cacheAgeSeconds = response.optInt("cacheAgeSeconds", 0),
            )
        }

    /**
     * Leaderboard of devs.
     */
    suspend fun getDevBoard(): DevBoardResponse = withContext(Dispatchers.IO) {
        // Like the dev feed, fields are read from the top-level object.
        val response = getJsonLong("/devs/board")
        val devs = response.optJSONArray("devs") ?: JSONArray()
        DevBoardResponse(
            devs = buildList(devs.length()) {
                for (index in 0 until devs.length()) {
                    add(parseDevBoardDev(devs.getJSONObject(index)))
                }
            },
            windowHours = response.optInt("windowHours", 24),
            stale = response.optBoolean("stale", false),
            cacheAgeSeconds = response.optInt("cacheAgeSeconds", 0),
        )
    }

    /**
     * Drill-down for a single dev: summary plus their tokens.
     */
    suspend fun getDevDetail(address: String): DevDetailResponse =
        withContext(Dispatchers.IO) {
            val encoded = URLEncoder.encode(address, "UTF-8")
            val response = getJsonLong("/devs/$encoded")
            // A missing "dev" object yields a summary with an empty address and zero counts rather
            // than an error.
            val dev = response.optJSONObject("dev") ?: JSONObject()
            val tokens = response.optJSONArray("tokens") ?: JSONArray()
            DevDetailResponse(
                dev = DevSummary(
                    devAddress = dev.optString("devAddress"),
                    lifetimeMints = dev.optInt("lifetimeMints", 0),
                    lifetimeMigrations = dev.optInt("lifetimeMigrations", 0),
                    firstSeenAt = optNullableString(dev, "firstSeenAt"),
                    lastSeenAt = optNullableString(dev, "lastSeenAt"),
                ),
                tokens = buildList(tokens.length()) {
                    for (index in 0 until tokens.length()) {
                        add(parseDevTokenRow(tokens.getJSONObject(index)))
                    }
                },
                windowHours = response.optInt("windowHours", 24),
                stale = response.optBoolean("stale", false),
                cacheAgeSeconds = response.optInt("cacheAgeSeconds", 0),
            )
        }

    /**
     * Nullable numbers check isNull first, so a missing or JSON-null field becomes null instead of
     * 0. The two authority flags work the same way, giving three states. Counts such as devMints
     * still default to 0.
     */
    private fun parseDevFeedItem(item: JSONObject): DevFeedItem =
        DevFeedItem(
            mint = item.optString("mint"),
            symbol = item.optString("symbol"),
            name = item.optString("name"),
            icon = optNullableString(item, "icon"),
            usdPrice = optNullableDouble(item, "usdPrice"),
            change24hPct = optNullableDouble(item, "change24hPct"),
            mcap = optNullableDouble(item, "mcap"),
            liquidity = optNullableDouble(item, "liquidity"),
            holderCount = if (item.isNull("holderCount")) null else item.optInt("holderCount"),
            ageMinutes = item.optInt("ageMinutes", 0),
            launchpad = optNullableString(item, "launchpad"),
            organicScoreLabel = optNullableString(item, "organicScoreLabel"),
            devAddress = item.optString("devAddress"),
            devMints = item.optInt("devMints", 0),
            devMigrations = item.optInt("devMigrations", 0),
            devHoldPercent = optNullableDouble(item, "devHoldPercent"),
            mintAuthorityDisabled = if (item.isNull("mintAuthorityDisabled")) null else item.optBoolean("mintAuthorityDisabled"),
            freezeAuthorityDisabled = if (item.isNull("freezeAuthorityDisabled")) null else item.optBoolean("freezeAuthorityDisabled"),
            topHoldersPercent = optNullableDouble(item, "topHoldersPercent"),
            netBuyers5m = item.optInt("netBuyers5m", 0),
            buys5m = item.optInt("buys5m", 0),
            sells5m = item.optInt("sells5m", 0),
        )

    /**
     * Each dev's tokens are parsed with the same row parser as the single-dev detail view.
     */
    private fun parseDevBoardDev(item: JSONObject): DevBoardDev {
        val tokens = item.optJSONArray("tokens") ?: JSONArray()
        return DevBoardDev(
            devAddress = item.optString("devAddress"),
            lifetimeMints = item.optInt("lifetimeMints", 0),
            lifetimeMigrations = item.optInt("lifetimeMigrations", 0),
            tokensSeen24h = item.optInt("tokensSeen24h", 0),
            tokens = buildList(tokens.length()) {
                for (index in 0 until tokens.length()) {
                    add(parseDevTokenRow(tokens.getJSONObject(index)))
                }
            },
            firstSeenAt = optNullableString(item, "firstSeenAt"),
            lastSeenAt = optNullableString(item, "lastSeenAt"),
        )
    }

    /**
     * ageMinutes and holderCount stay null when absent; optInt turns a present but non-numeric
     * value into 0.
     */
    private fun parseDevTokenRow(item: JSONObject): DevTokenRow =
        DevTokenRow(
            mint = item.optString("mint"),
            symbol = item.optString("symbol"),
            usdPrice = optNullableDouble(item, "usdPrice"),
            change24hPct = optNullableDouble(item, "change24hPct"),
            ageMinutes = if (item.isNull("ageMinutes")) null else item.optInt("ageMinutes"),
            holderCount = if (item.isNull("holderCount")) null else item.optInt("holderCount"),
            liquidity = optNullableDouble(item, "liquidity"),
        )

    /**
     * Like [getJson] but with 30s connect and read timeouts, used for the
     * dev-analytics endpoints.
     */
    private fun getJsonLong(endpoint: String): JSONObject {
        // Always a GET; no body is written, although the Content-Type header is still set.
        val fullUrl = "$baseUrl$endpoint"
        val connection = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("x-api-key", BuildConfig.API_KEY)
            connectTimeout = 30_000
            readTimeout = 30_000
        }
        // Reading responseCode sends the request and blocks; a connect or read longer than 30
        // seconds throws SocketTimeoutException.
        val code = connection.responseCode
        // errorStream can be null when the server sends no body, in which case raw becomes empty.
        val body = if (code in 200..299) connection.inputStream else connection.errorStream
        val raw = body?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            // The exception message carries the status, the full URL and the response body.
            throw IllegalStateException("API error $code at $fullUrl: $raw")
        }
        // A blank success body becomes an empty object; a body that is not a JSON object makes the
        // constructor throw JSONException.
        return if (raw.isBlank()) JSONObject() else JSONObject(raw)
    }

    /**
     * Blocking; every caller wraps it in withContext(Dispatchers.IO).
     */
    private fun getJson(endpoint: String): JSONObject = request(endpoint, "GET", null)

    /** The body's "data" object when it has one, else the body itself. */
    private fun payloadObject(response: JSONObject): JSONObject = response.optJSONObject("data") ?: response

    /** Null when the key is missing, JSON null or not a number. */
    private fun optNullableDouble(json: JSONObject, key: String): Double? =
        if (json.isNull(key)) null else json.optDouble(key).takeUnless { it.isNaN() }

    /** Null when the key is missing or JSON null. */
    private fun optNullableString(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.optString(key)

    /** An ISO-8601 timestamp as a local clock time; the text unchanged when it can't be read. */
    private fun formatTradeTime(timestamp: String): String =
        runCatching {
            // OffsetDateTime.parse requires an explicit offset. An instant at 14:05:09 UTC shows
            // as 16:05:09 on a device set to UTC+2. Text without an offset, such as an epoch
            // number, fails to parse and is returned unchanged.
            OffsetDateTime.parse(timestamp).atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm:ss"))
        }.getOrDefault(timestamp)

    /**
     * The body is serialized with toString and sent as UTF-8.
     */
    private fun postJson(endpoint: String, body: JSONObject): JSONObject = request(endpoint, "POST", body)

    /**
     * Shared path for getJson and postJson. It blocks the calling thread, so it must only run
     * under Dispatchers.IO.
     */
    private fun request(endpoint: String, method: String, body: JSONObject?): JSONObject {
        val fullUrl = "$baseUrl$endpoint"
        val connection = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("x-api-key", BuildConfig.API_KEY)
            // These timeouts are shorter than getJsonLong's 30 seconds for both connect and read.
            connectTimeout = 15_000
            readTimeout = 20_000
            // doOutput must be set before outputStream is requested. Requesting it opens the
            // connection, which is why the method, headers and timeouts are set above it.
            if (body != null) {
                doOutput = true
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }

        // For a POST, the body has already been written by this point; reading the code waits for
        // the server's reply.
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // The status and body handling here matches getJsonLong.
        if (code !in 200..299) {
            throw IllegalStateException("API error $code at $fullUrl: $raw")
        }
        return if (raw.isBlank()) JSONObject() else JSONObject(raw)
    }
}
