package com.norrabex.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norrabex.stubs.BackendStub
import com.norrabex.stubs.WalletAppStub
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as its users do: the backend stand-in serves data the test makes on 127.0.0.1,
 * ApiClient's setting points at it, and the host launches MainActivity.
 */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Only the latest stub is kept. serve with a new stub replaces this reference without stopping
     * the old one, so tests stop stubs they replace themselves.
     */
    private var backend: BackendStub? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    private var relay: HttpServer? = null
    /**
     * One latch per test instance. The first held request to be answered counts it down, and
     * answerHeld waits on it.
     */
    private val heldAnswered = CountDownLatch(1)

    fun serve(stub: BackendStub = BackendStub(testData())) {
        backend = stub.also { System.setProperty("norrabex.api.url", it.start()) }
    }

    /**
     * Serves through a relay that keeps each request whose path and query hold [held] waiting until
     * the returned latch opens, so that a later request is answered first.
     */
    fun serveHolding(held: String): CountDownLatch {
        val release = CountDownLatch(1)
        serve()
        // The property's value ends in /api and the relay's request URIs already start with /api,
        // so the suffix is cut to join them unchanged.
        val target = System.getProperty("norrabex.api.url").removeSuffix("/api")
        relay = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A cached pool lets a held request wait on its own thread while later requests pass.
            // Daemon threads cannot keep the JVM alive if a request is still waiting.
            executor = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }
            createContext("/") { exchange ->
                if (held in exchange.requestURI.toString()) release.await(10, TimeUnit.SECONDS)
                val answer = URL(target + exchange.requestURI).openConnection() as HttpURLConnection
                val code = answer.responseCode
                // HttpURLConnection throws on inputStream for statuses of 400 and above. The error
                // body is therefore read from errorStream, so errors pass through with their
                // codes.
                val body = (if (code < 400) answer.inputStream else answer.errorStream).use { it.readBytes() }
                exchange.sendResponseHeaders(code, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
                // The latch opens only after the held answer has been written back to the app.
                if (held in exchange.requestURI.toString()) heldAnswered.countDown()
            }
            start()
        }
        System.setProperty("norrabex.api.url", "http://127.0.0.1:${relay!!.address.port}/api")
        return release
    }

    /** Opens [release], then lets the held answer reach the screen. */
    fun answerHeld(release: CountDownLatch) {
        release.countDown()
        // The app still has to receive the answer and recompose. A single waitForIdle can return
        // before the result is posted, so it is repeated with short sleeps.
        heldAnswered.await(10, TimeUnit.SECONDS)
        repeat(5) {
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }

    fun launch() {
        // A URL a test already set, by serve or by pointing the property elsewhere, is kept rather
        // than replaced with default data.
        if (backend == null && System.getProperty("norrabex.api.url") == null) serve()
        // Closing the previous scenario lets a test launch the activity again.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun onActivity(action: (MainActivity) -> Unit) {
        scenario!!.onActivity(action)
    }

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The tab is matched as selectable and clickable, so it is not confused with other text
     * bearing the same label, such as a screen title.
     */
    fun tab(label: String) = compose.onNode(hasText(label) and isSelectable() and hasClickAction()).performClick()

    @After
    fun stopServing() {
        scenario?.close()
        // The activity closes first so it sends no new requests. Then the relay stops, then the
        // backend.
        relay?.stop(0)
        backend?.stop()
        System.clearProperty("norrabex.api.url")
        // Lets calls still in flight fail against the stopped backend and runs what they post to
        // the main looper: a message left there is dropped by Robolectric's reset and would leave
        // Compose's shared dispatcher waiting for it in every later test.
        repeat(10) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    companion object {
        /**
         * The UI shows these ids shortened to their first and last four characters, as in
         * Mint…0001 and DevA…000A.
         */
        const val ALPHA = "MintAlpha00000000000000000000000000000001"
        const val BETA = "MintBeta000000000000000000000000000000002"
        const val GAMMA = "MintGamma00000000000000000000000000000003"
        const val DEV_A = "DevAlpha00000000000000000000000000000000A"
        const val DEV_G = "DevGamma00000000000000000000000000000000G"

        /**
         * A new object is built on each call, so a test can edit its copy without changing the
         * data other tests get.
         */
        fun testData(): JSONObject = JSONObject(
            """{"solPriceUsd": 100.0, "windowHours": 24, "stale": false, "cacheAgeSeconds": 0,
            "devs": [
              {"address": "$DEV_A", "lifetimeMints": 12, "lifetimeMigrations": 3,
               "firstSeenAt": "2026-01-02T08:00:00Z", "lastSeenAt": "2026-01-02T09:30:00Z"},
              {"address": "$DEV_G", "lifetimeMints": 2, "lifetimeMigrations": 1,
               "firstSeenAt": "2026-01-02T07:00:00Z", "lastSeenAt": "2026-01-02T07:45:00Z"}],
            "tokens": [
              {"mint": "$ALPHA", "symbol": "ALPHA", "name": "Alpha Coin", "usdPrice": 0.5, "change24hPct": 12.5,
               "mcap": 500000, "liquidity": 100000, "volume24h": 20000, "holderCount": 1500, "ageMinutes": 5,
               "launchpad": "pump.fun", "organicScoreLabel": "high", "devAddress": "$DEV_A", "devHoldPercent": 12.0,
               "mintAuthorityDisabled": false, "freezeAuthorityDisabled": true, "topHoldersPercent": 30.0,
               "netBuyers5m": 4, "buys5m": 10, "sells5m": 6,
               "trades": [{"type": "buy", "amount": 100, "price": 0.5, "timestamp": "2026-01-02T09:00:00Z"},
                          {"type": "sell", "amount": 70, "price": 0.49, "timestamp": "2026-01-02T09:10:00Z"}]},
              {"mint": "$BETA", "symbol": "BETA", "name": "Beta Token", "usdPrice": 2.0, "change24hPct": -3.0,
               "mcap": 2000000, "liquidity": 50000, "volume24h": 9000, "holderCount": 800, "ageMinutes": 30,
               "launchpad": "bonk", "devAddress": "$DEV_A", "devHoldPercent": 1.0,
               "mintAuthorityDisabled": true, "freezeAuthorityDisabled": true, "trades": []},
              {"mint": "$GAMMA", "symbol": "GAMMA", "name": "Gamma Gold", "usdPrice": 0.01, "change24hPct": 1.0,
               "mcap": 10000, "liquidity": 5000, "volume24h": 100, "holderCount": 40, "ageMinutes": 90,
               "launchpad": "believe", "devAddress": "$DEV_G", "devHoldPercent": 5.0,
               "mintAuthorityDisabled": true, "freezeAuthorityDisabled": true, "trades": []}],
            "wallets": [{"address": "${WalletAppStub.DEFAULT_ADDRESS}", "sol": 2.5,
                         "tokens": [{"mint": "$ALPHA", "uiAmount": 1000}]}],
            "posts": [{"postId": "111", "authorName": "Alpha Author", "authorUsername": "alpha",
                       "content": "ALPHA launches today", "sourceUrl": "https://x.example/alpha/status/111",
                       "mint": "$ALPHA"}],
            "pools": [{"poolAddress": "PoolAlpha1", "creator": "$DEV_A", "baseMint": "$ALPHA", "creatorQuoteFee": "0.25"},
                      {"poolAddress": "PoolBeta2", "creator": "$DEV_A", "baseMint": "$BETA", "creatorQuoteFee": "0.5"}]}""",
        )
    }
}
