// Stand-in for the user's Solana wallet app, a host program these machines lack: the app asks it
// to authorize an account, to deauthorize it, and to sign and send a prepared transaction.
// It authorizes one account (its address from the system property `norrabex.wallet.address`),
// knows only the authorization tokens it handed out in this process, and signs a transaction by
// hashing it together with the account.
package com.norrabex.stubs

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/** The wallet does not know (or no longer accepts) the authorization token it was given. */
class UnknownAuthorizationException(message: String) : IllegalStateException(message)

object WalletAppStub {
    const val DEFAULT_ADDRESS = "FakeWa11etDemoA11111111111111111111111111111"
    const val ACCOUNT_LABEL = "Stub Wallet"
    private const val BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    /** What an authorize request grants: the account and the token for later requests. */
    data class Authorization(val address: String, val accountLabel: String, val authToken: String)

    private val random = SecureRandom()
    // Authorization token -> the account it was granted for.
    private val accounts = mutableMapOf<String, String>()
    private var declineMessage: String? = null

    /** The next authorize or signAndSend throws with [message], as when the user presses cancel. */
    @Synchronized
    fun declineNext(message: String) {
        declineMessage = message
    }

    @Synchronized
    fun authorize(): Authorization {
        throwIfDeclined()
        val address = System.getProperty("norrabex.wallet.address") ?: DEFAULT_ADDRESS
        val token = base58(ByteArray(24).also(random::nextBytes))
        accounts[token] = address
        return Authorization(address, ACCOUNT_LABEL, token)
    }

    /** Forgets [authToken]; an unknown token is already forgotten. */
    @Synchronized
    fun deauthorize(authToken: String) {
        accounts.remove(authToken)
    }

    /** Signs [transaction] for the account behind [authToken], sends it and returns its signature. */
    @Synchronized
    fun signAndSend(authToken: String, transaction: String): String {
        throwIfDeclined()
        val address = accounts[authToken]
            ?: throw UnknownAuthorizationException("Authorization is not known to the wallet")
        require(transaction.isNotBlank()) { "No transaction to sign" }
        // Nothing is signed with a key and nothing is sent to a network in this stub: the returned
        // signature is the base58 form of a SHA-512 digest of the address and the transaction,
        // whereas a real Solana wallet signs with the account's Ed25519 private key before
        // submitting the transaction.
        val digest = MessageDigest.getInstance("SHA-512")
            .digest("$address:$transaction".toByteArray(Charsets.UTF_8))
        return base58(digest)
    }

    private fun throwIfDeclined() {
        val message = declineMessage ?: return
        declineMessage = null
        throw IllegalStateException(message)
    }

    private fun base58(bytes: ByteArray): String {
        val out = StringBuilder()
        var n = BigInteger(1, bytes)
        val base = BigInteger.valueOf(58)
        while (n.signum() > 0) {
            val (quotient, remainder) = n.divideAndRemainder(base)
            out.append(BASE58[remainder.toInt()])
            n = quotient
        }
        bytes.takeWhile { it == 0.toByte() }.forEach { out.append('1') }
        return out.reverse().toString()
    }
}
