// Stand-in for the app's backend API, a server that can't be had here. A small HTTP server on
// 127.0.0.1 that serves every path ApiClient calls (under /api), each answer computed from a data
// file (stubs/backend-data.json): filtering, limits, grouping by dev, search matching, quotes from
// price and amount, balances by wallet, and 404 for what the data does not hold.
package com.norrabex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackendStub(private val data: JSONObject) {
    private class Reply(val status: Int, val body: JSONObject)

    private class Fail(val status: Int, message: String) : Exception(message)

    private val tokens = objects(data.optJSONArray("tokens"))
    private val tokensByMint = tokens.associateBy { it.optString("mint") }
    private val devs = objects(data.optJSONArray("devs")).associateBy { it.optString("address") }
    private val wallets = objects(data.optJSONArray("wallets")).associateBy { it.optString("address") }
    private val posts = objects(data.optJSONArray("posts"))
    private val pools = objects(data.optJSONArray("pools"))
    private val solPriceUsd = data.getDouble("solPriceUsd")
    private val windowHours = data.optInt("windowHours", 24)

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Starts serving on 127.0.0.1 ([port] 0 picks a free one) and returns the base URL for `norrabex.api.url`. */
    @Synchronized
    fun start(port: Int = 0): String {
        check(server == null) { "BackendStub is already running" }
        val threads = Executors.newFixedThreadPool(4) { task -> Thread(task, "backend-stub").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/api") { exchange -> handle(exchange) }
        http.executor = threads
        http.start()
        server = http
        executor = threads
        return "http://127.0.0.1:${http.address.port}/api"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath.removePrefix("/api").split('/')
                .filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it, "UTF-8") }
            val query = parseQuery(exchange.requestURI.rawQuery)
            val text = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            route(exchange.requestMethod, path, query, body)
        } catch (e: Fail) {
            errorReply(e.status, e.message.orEmpty())
        } catch (e: JSONException) {
            errorReply(400, "Malformed JSON: ${e.message}")
        } catch (e: IllegalArgumentException) {
            errorReply(400, "Malformed request: ${e.message}")
        } catch (e: Exception) {
            errorReply(500, e.toString())
        }
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: List<String>, query: Map<String, String>, body: JSONObject): Reply =
        when ("$method ${path.joinToString("/")}") {
            "GET devs/feed" -> devFeed(limitOf(query, 50), query["launchpad"])
            "GET devs/board" -> devBoard()
            "GET search" -> search(query["q"].orEmpty(), limitOf(query, 20))
            "GET wallet/balance" -> walletBalance(query["walletAddress"].orEmpty(), query["tokenMint"].orEmpty())
            "GET swap/quote" -> quote(query["tokenMint"].orEmpty(), query["type"].orEmpty(), query["amount"])
            "POST swap/prepare-buy" -> prepare("buy", body)
            "POST swap/prepare-sell" -> prepare("sell", body)
            "GET feed" -> feed(limitOf(query, 20))
            "GET twitter/parse" -> parseTweet(query["url"].orEmpty())
            "POST create/meteora-pool/create" -> createPool(body)
            "POST create/meteora-pool/claim-creator-trading-fee2" -> claimFee(body)
            "GET create/meteora-pool/get-pools-fees-by-creator" -> poolsByCreator(query["creator"].orEmpty())
            else -> when {
                method == "GET" && path.size == 2 && path[0] == "devs" -> devDetail(path[1])
                method == "GET" && path.size == 4 && path[0] == "birdeye" && path[1] == "solana" &&
                    path[3] == "recent-trades" -> recentTrades(path[2], limitOf(query, 20))
                else -> fail(404, "No such endpoint: $method /api/${path.joinToString("/")}")
            }
        }

    // ---------- Dev analytics ----------

    private fun devFeed(limit: Int, launchpad: String?): Reply {
        val items = newestFirst(tokens)
            .filter { launchpad.isNullOrBlank() || it.optString("launchpad").equals(launchpad, ignoreCase = true) }
            .take(limit)
            .map { token ->
                val dev = devs[token.optString("devAddress")]
                pick(
                    token,
                    "mint symbol name icon usdPrice change24hPct mcap liquidity holderCount ageMinutes launchpad " +
                        "organicScoreLabel devAddress devHoldPercent mintAuthorityDisabled freezeAuthorityDisabled " +
                        "topHoldersPercent netBuyers5m buys5m sells5m",
                )
                    .put("devMints", dev?.optInt("lifetimeMints") ?: 0)
                    .put("devMigrations", dev?.optInt("lifetimeMigrations") ?: 0)
            }
        return Reply(200, window().put("items", JSONArray(items)))
    }

    /** Devs ranked by tokens seen in the window, then by their newest token, then by lifetime mints. */
    private fun devBoard(): Reply {
        val ranked = tokens.groupBy { it.optString("devAddress") }
            .map { (address, list) -> address to newestFirst(list) }
            .sortedWith(
                compareByDescending<Pair<String, List<JSONObject>>> { seenInWindow(it.second) }
                    .thenBy { it.second.first().optInt("ageMinutes", Int.MAX_VALUE) }
                    .thenByDescending { devs[it.first]?.optInt("lifetimeMints") ?: 0 },
            )
            .map { (address, list) ->
                devSummary(address)
                    .put("tokensSeen24h", seenInWindow(list))
                    .put("tokens", JSONArray(list.map(::tokenRow)))
            }
        return Reply(200, window().put("devs", JSONArray(ranked)))
    }

    private fun devDetail(address: String): Reply {
        val list = newestFirst(tokens.filter { it.optString("devAddress") == address })
        if (address !in devs && list.isEmpty()) fail(404, "Unknown dev: $address")
        return Reply(
            200,
            window().put("dev", devSummary(address)).put("tokens", JSONArray(list.map(::tokenRow))),
        )
    }

    private fun devSummary(address: String): JSONObject {
        val dev = devs[address]
        return JSONObject()
            .put("devAddress", address)
            .put("lifetimeMints", dev?.optInt("lifetimeMints") ?: 0)
            .put("lifetimeMigrations", dev?.optInt("lifetimeMigrations") ?: 0)
            .put("firstSeenAt", dev?.opt("firstSeenAt") ?: JSONObject.NULL)
            .put("lastSeenAt", dev?.opt("lastSeenAt") ?: JSONObject.NULL)
    }

    private fun tokenRow(token: JSONObject) =
        pick(token, "mint symbol usdPrice change24hPct ageMinutes holderCount liquidity")

    private fun seenInWindow(list: List<JSONObject>) =
        list.count { it.optInt("ageMinutes", Int.MAX_VALUE) <= windowHours * 60 }

    private fun newestFirst(list: List<JSONObject>) = list.sortedBy { it.optInt("ageMinutes", Int.MAX_VALUE) }

    private fun window() = JSONObject()
        .put("windowHours", windowHours)
        .put("stale", data.optBoolean("stale", false))
        .put("cacheAgeSeconds", data.optInt("cacheAgeSeconds", 0))

    // ---------- Search, wallet, trades, posts ----------

    private fun search(q: String, limit: Int): Reply {
        val needle = q.trim()
        val hits = if (needle.isEmpty()) emptyList() else tokens.filter { token ->
            listOf("symbol", "name", "mint").any { token.optString(it).contains(needle, ignoreCase = true) }
        }
        val tweets = if (needle.isEmpty()) emptyList() else posts.filter {
            it.optString("content").contains(needle, ignoreCase = true)
        }
        return ok(
            JSONObject()
                .put("tokens", JSONArray(hits.take(limit).map(::tokenBasic)))
                .put(
                    "tweets",
                    JSONArray(
                        tweets.take(limit).map {
                            JSONObject()
                                .put("tweetId", it.optString("postId"))
                                .put("content", it.optString("content"))
                                .put("hasToken", it.optString("mint") in tokensByMint)
                        },
                    ),
                ),
        )
    }

    private fun tokenBasic(token: JSONObject): JSONObject =
        pick(token, "name symbol", keepNulls = false)
            .put("mintAddress", token.optString("mint"))
            .put("marketCap", token.optDouble("mcap", 0.0))
            .put("volume24h", token.optDouble("volume24h", 0.0))
            .apply { if (!token.isNull("icon")) put("imageUri", token.optString("icon")) }

    /** An unknown wallet holds nothing; with a [tokenMint], only that token's entry is listed. */
    private fun walletBalance(address: String, tokenMint: String): Reply {
        val wallet = wallets[address]
        val held = objects(wallet?.optJSONArray("tokens"))
            .filter { tokenMint.isBlank() || it.optString("mint") == tokenMint }
            .map {
                JSONObject().put("mintAddress", it.optString("mint")).put("uiAmount", it.optDouble("uiAmount", 0.0))
            }
        return ok(JSONObject().put("sol", wallet?.optDouble("sol", 0.0) ?: 0.0).put("tokens", JSONArray(held)))
    }

    private fun recentTrades(mint: String, limit: Int): Reply {
        val token = tokensByMint[mint] ?: fail(404, "Unknown token: $mint")
        val trades = objects(token.optJSONArray("trades"))
            .sortedByDescending { Instant.parse(it.getString("timestamp")) }
            .take(limit)
            .map { pick(it, "type amount price timestamp", keepNulls = false) }
        return ok(JSONObject().put("trades", JSONArray(trades)))
    }

    private fun feed(limit: Int): Reply {
        val items = posts.take(limit).map { post ->
            val token = tokensByMint[post.optString("mint")]
            val tokenJson = token?.let {
                tokenBasic(it)
                    .put("price", it.opt("usdPrice") ?: JSONObject.NULL)
                    .put("holderCount", it.optDouble("holderCount", 0.0))
            } ?: JSONObject().put("mintAddress", post.optString("mint"))
            pick(
                post,
                "postId authorName authorUsername authorAvatar content mediaUrl videoUrl videoCoverUrl sourceUrl",
                keepNulls = false,
            ).put("token", tokenJson)
        }
        return Reply(200, JSONObject().put("data", JSONArray(items)))
    }

    private fun parseTweet(url: String): Reply {
        if (url.isBlank()) fail(400, "url is required")
        val post = findPost(url) ?: fail(404, "No post found for $url")
        return ok(pick(post, "authorName authorUsername content", keepNulls = false))
    }

    /** The post whose sourceUrl is [url], or whose status id matches the one [url] names. */
    private fun findPost(url: String): JSONObject? {
        val wanted = url.trim().trimEnd('/')
        val id = statusId(wanted)
        return posts.firstOrNull { post ->
            val source = post.optString("sourceUrl").trimEnd('/')
            source.isNotEmpty() && (source == wanted || (id != null && statusId(source) == id))
        }
    }

    private fun statusId(url: String) = Regex("""/status/(\d+)""").find(url)?.groupValues?.get(1)
        ?: Regex("""(\d+)$""").find(url.substringBefore('?'))?.groupValues?.get(1)

    // ---------- Swaps ----------

    private fun quote(mint: String, side: String, amountText: String?): Reply {
        val amount = amountText?.toDoubleOrNull() ?: fail(400, "amount must be a number")
        val (output, impactPct) = swap(mint, side, amount)
        return ok(
            JSONObject()
                .put("outputAmount", formatOutput(side, output))
                .put("priceImpact", String.format(Locale.US, "%.2f%%", impactPct)),
        )
    }

    private fun prepare(side: String, body: JSONObject): Reply {
        val wallet = body.optString("walletAddress").trim()
        if (wallet.isEmpty()) fail(400, "walletAddress is required")
        val mint = body.optString("tokenMint")
        val amount = body.optDouble("amount")
        val (output, _) = swap(mint, side, amount)
        val expected = formatOutput(side, output).toDouble()
        val order = JSONObject()
            .put("kind", "swap")
            .put("side", side)
            .put("wallet", wallet)
            .put("mint", mint)
            .put("amount", amount)
            .put("expectedOutput", expected)
        return ok(JSONObject().put("transaction", encode(order)).put("expectedOutput", expected))
    }

    /**
     * Output and price impact (percent) of a swap at the token's price: a buy turns [amount] SOL into
     * tokens, a sell turns [amount] tokens into SOL. The impact is the trade's USD value against the
     * token's liquidity, value / (liquidity + value).
     */
    private fun swap(mint: String, side: String, amount: Double): Pair<Double, Double> {
        val token = tokensByMint[mint] ?: fail(404, "Unknown token: $mint")
        val price = token.optDouble("usdPrice").takeIf { it > 0 } ?: fail(409, "Token $mint has no price")
        if (!(amount > 0) || amount.isInfinite()) fail(400, "amount must be a positive number")
        val usdValue = when (side) {
            "buy" -> amount * solPriceUsd
            "sell" -> amount * price
            else -> fail(400, "type must be buy or sell")
        }
        val output = if (side == "buy") usdValue / price else usdValue / solPriceUsd
        val liquidity = token.optDouble("liquidity").takeIf { it > 0 } ?: 0.0
        return output to usdValue / (liquidity + usdValue) * 100
    }

    /** Tokens to 2 decimals, SOL to 6. */
    private fun formatOutput(side: String, output: Double) =
        String.format(Locale.US, if (side == "buy") "%.2f" else "%.6f", output)

    // ---------- Creator pools ----------

    private fun createPool(body: JSONObject): Reply {
        val link = body.optString("twitterLink").trim()
        val wallet = body.optString("walletAddress").trim()
        if (link.isEmpty() || wallet.isEmpty()) fail(400, "twitterLink and walletAddress are required")
        val buyAmount = body.optString("buyAmount").trim().toBigDecimalOrNull()
            ?.takeIf { it.signum() >= 0 } ?: fail(400, "buyAmount must be a number >= 0")
        val post = findPost(link) ?: fail(404, "No post found for $link")
        val request = JSONObject()
            .put("kind", "create-pool")
            .put("twitterLink", link)
            .put("postId", post.optString("postId"))
            .put("authorUsername", post.optString("authorUsername"))
            .put("walletAddress", wallet)
            .put("buyAmount", buyAmount.toPlainString())
        return ok(JSONObject().put("transaction", encode(request)))
    }

    private fun claimFee(body: JSONObject): Reply {
        val creator = body.optString("creator")
        val payer = body.optString("payer")
        val poolAddress = body.optString("pool")
        val pool = pools.firstOrNull { it.optString("poolAddress") == poolAddress }
        val result = when {
            pool == null -> JSONObject().put("success", false).put("error", "Unknown pool: $poolAddress")
            pool.optString("creator") != creator ->
                JSONObject().put("success", false).put("error", "Pool $poolAddress does not belong to $creator")
            payer.isBlank() -> JSONObject().put("success", false).put("error", "payer is required")
            else -> {
                val claim = JSONObject()
                    .put("kind", "claim-creator-trading-fee")
                    .put("pool", poolAddress)
                    .put("creator", creator)
                    .put("payer", payer)
                    .put("creatorQuoteFee", pool.optString("creatorQuoteFee", "0"))
                JSONObject().put("success", true).put("transaction", encode(claim))
            }
        }
        return ok(result)
    }

    private fun poolsByCreator(creator: String): Reply {
        val owned = pools.filter { it.optString("creator") == creator }
        val fees = owned.map { BigDecimal(it.optString("creatorQuoteFee", "0")) }
        val list = owned.zip(fees).map { (pool, fee) ->
            val token = tokensByMint[pool.optString("baseMint")]
            JSONObject()
                .put("poolAddress", pool.optString("poolAddress"))
                .put("baseMint", pool.optString("baseMint"))
                .put("fees", JSONObject().put("creatorQuoteFee", fee.toPlainString()))
                .apply {
                    if (token != null) {
                        put("tokenName", token.optString("name"))
                        put("tokenSymbol", token.optString("symbol"))
                    }
                }
        }
        val total = fees.fold(BigDecimal.ZERO, BigDecimal::add)
        return ok(JSONObject().put("pools", JSONArray(list)).put("totalFees", total.toPlainString()))
    }

    // ---------- Helpers ----------

    private fun ok(payload: JSONObject) = Reply(200, JSONObject().put("data", payload))

    private fun errorReply(status: Int, message: String) = Reply(status, JSONObject().put("error", message))

    private fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

    /**
     * Copies the space-separated [keys] from [source]. A missing or null value becomes JSON null, or is
     * left out when [keepNulls] is false (for fields the app reads with optString, which turns null into "null").
     */
    private fun pick(source: JSONObject, keys: String, keepNulls: Boolean = true): JSONObject {
        val out = JSONObject()
        for (key in keys.split(' ')) {
            if (!source.isNull(key)) out.put(key, source.get(key)) else if (keepNulls) out.put(key, JSONObject.NULL)
        }
        return out
    }

    /**
     * Every transaction string this stub returns is Base64 of a JSON description of the request. A
     * Solana wallet cannot deserialize or sign it, unlike a real swap or Meteora pool transaction,
     * which is a serialized Solana transaction.
     */
    private fun encode(order: JSONObject): String =
        Base64.getEncoder().encodeToString(order.toString().toByteArray(Charsets.UTF_8))

    private fun limitOf(query: Map<String, String>, default: Int) =
        (query["limit"]?.toIntOrNull() ?: default).coerceAtLeast(0)

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            URLDecoder.decode(pair.substringBefore('='), "UTF-8") to
                URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

    companion object {
        /** Loads the data file (e.g. stubs/backend-data.json). */
        fun fromFile(path: String): BackendStub = BackendStub(JSONObject(File(path).readText(Charsets.UTF_8)))

        private fun objects(array: JSONArray?): List<JSONObject> =
            if (array == null) emptyList() else List(array.length()) { array.getJSONObject(it) }
    }
}
