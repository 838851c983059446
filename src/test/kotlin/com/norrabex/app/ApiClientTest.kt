/*
 * Exercises ApiClient without any screen. The first test runs against the full BackendStub from
 * AppTest. The other tests point the API URL at this class's own HttpServer, which answers every
 * path with one canned status and body. That lets each test choose the exact JSON ApiClient parses
 * and inspect the URIs it requested.
 */
package com.norrabex.app

import com.norrabex.stubs.WalletAppStub
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest : AppTest() {
    private val post = "https://x.example/alpha/status/111"

    @Test
    fun callsWithNoScreenReturnWhatTheBackendComputes() = runBlocking {
        serve()
        // single fails unless the feed holds exactly one item; the test data has one post.
        val feed = ApiClient.getFeed().single()
        assertEquals(listOf("111", ALPHA, "ALPHA"), listOf(feed.postId, feed.mintAddress, feed.tokenSymbol))
        assertEquals(0.5, feed.price!!, 0.0)

        val tweet = ApiClient.parseTweet(post)
        assertEquals(listOf("Alpha Author", "ALPHA launches today"), listOf(tweet.authorName, tweet.content))

        val created = ApiClient.createTokenFromTwitter(post, WalletAppStub.DEFAULT_ADDRESS, "0.25").transaction
        // The returned transaction decodes from Base64 to JSON carrying the request fields, so
        // decoding it shows what ApiClient sent.
        val request = JSONObject(String(Base64.getDecoder().decode(created)))
        assertEquals(post, request.getString("twitterLink"))
        assertEquals(WalletAppStub.DEFAULT_ADDRESS, request.getString("walletAddress"))
        assertEquals("0.25", request.getString("buyAmount"))

        val claimed = ApiClient.claimCreatorTradingFee(DEV_A, DEV_A, "PoolAlpha1")
        assertTrue(claimed.success)
        assertNotNull(claimed.transaction)
        // In the test data, PoolAlpha1's creator is DEV_A, so a claim by DEV_G is refused with an
        // error and no transaction.
        val refused = ApiClient.claimCreatorTradingFee(DEV_G, DEV_G, "PoolAlpha1")
        assertFalse(refused.success)
        assertNull(refused.transaction)
        assertNotNull(refused.error)

        val pools = ApiClient.getPoolsByCreator(DEV_A)
        assertEquals(listOf("PoolAlpha1", "PoolBeta2"), pools.pools.map { it.poolAddress })
        // The total is the sum of the two pools' creatorQuoteFee values, 0.25 + 0.5 = 0.75,
        // returned as a string.
        assertEquals("0.75", pools.totalFees)
    }

    // A server that answers every path with the status and body set last, and records each request URI.
    private var status = 200
    private var body = "{}"
    private val uris = mutableListOf<String>()
    /**
     * Port 0 lets the OS pick a free port. The server starts when the test instance is built,
     * before any test body runs. With no executor set, exchanges run on the server's own thread
     * one at a time.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            uris += exchange.requestURI.toString()
            val bytes = body.toByteArray()
            // The length sent is the byte count of the body, not its character count.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    private fun reply(code: Int, json: String) {
        status = code
        body = json
        // The URL property is set on every reply, because AppTest.stopServing clears it after each
        // test.
        System.setProperty("norrabex.api.url", "http://127.0.0.1:${server.address.port}/api")
    }

    /**
     * JUnit builds a new instance, and so a new server, for each test; stopping it here frees that
     * server's port.
     */
    @After
    fun stopServer() = server.stop(0)

    @Test
    fun feedDataParsesAsArrayOrEncodedString() = runBlocking {
        val items = JSONArray().put(JSONObject().put("postId", "p1").put("token", JSONObject().put("symbol", "SYM")))
        reply(200, JSONObject().put("data", items).toString())
        assertEquals("SYM", ApiClient.getFeed().single().tokenSymbol)
        // The same array is now sent as a JSON string under data, and it must parse to the same
        // single item.
        reply(200, JSONObject().put("data", items.toString()).toString())
        assertEquals("SYM", ApiClient.getFeed().single().tokenSymbol)
    }

    @Test
    fun non2xxStatusThrowsWithItsCode() {
        reply(503, """{"error": "down"}""")
        // runBlocking sits inside assertThrows, so the exception from the suspend call reaches the
        // assertion.
        val plain = assertThrows(IllegalStateException::class.java) { runBlocking { ApiClient.getFeed() } }
        assertTrue(plain.message!!.contains("503"))
        val devs = assertThrows(IllegalStateException::class.java) { runBlocking { ApiClient.getDevFeed() } }
        assertTrue(devs.message!!.contains("503"))
    }

    @Test
    fun jsonNullsBecomeNullsAndTheFirstMatchingMintWins() = runBlocking {
        reply(200, """{"items": [{"mint": "M", "symbol": "S", "usdPrice": null, "holderCount": null,
            "launchpad": null, "mintAuthorityDisabled": null}]}""")
        val item = ApiClient.getDevFeed().items.single()
        assertEquals(
            listOf(null, null, null, null),
            listOf(item.usdPrice, item.holderCount, item.launchpad, item.mintAuthorityDisabled),
        )

        reply(200, """{"data": {"sol": 1.5, "tokens": [{"mintAddress": "X", "uiAmount": 3},
            {"mintAddress": "M", "uiAmount": 7}, {"mintAddress": "M", "uiAmount": 9}]}}""")
        val balance = ApiClient.getWalletBalance("W", "M")
        assertEquals(1.5, balance.sol, 0.0)
        assertEquals(7.0, balance.token, 0.0)
    }

    @Test
    fun blankLaunchpadSendsNoFilter() = runBlocking {
        reply(200, """{"items": []}""")
        // A launchpad made only of whitespace is left out of the query entirely.
        ApiClient.getDevFeed(launchpad = "  ")
        assertFalse(uris.last().contains("launchpad"))
        ApiClient.getDevFeed(launchpad = "bonk")
        // A non-blank launchpad is appended as the last query parameter.
        assertTrue(uris.last().endsWith("&launchpad=bonk"))
    }
}
