/*
 * Keeps a wallet session across restarts and drives the wallet app through WalletAppStub. connect
 * authorizes and writes the address, label and token to a private prefs file, and load reads them
 * back. signAndSend needs the saved token. disconnect clears the file, and so does a token the
 * wallet no longer knows. Every wallet call runs on Dispatchers.IO, and every write uses commit,
 * so prefs are on disk before the returned state is used.
 */
package com.norrabex.app

import android.content.Context
import com.norrabex.stubs.UnknownAuthorizationException
import com.norrabex.stubs.WalletAppStub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The wallet no longer accepts the saved authorization; the session has been forgotten. */
class WalletSessionExpiredException(message: String) : IllegalStateException(message)

/**
 * Talks to the user's wallet app and keeps the session (public key, account label and the
 * wallet's authorization token) in its own prefs file, so a restart comes back connected.
 */
class WalletController(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The saved session, or a disconnected WalletState when there is none. */
    fun load(): WalletState {
        val publicKey = prefs.getString(KEY_PUBLIC_KEY, null)
        // Both the key and the token must be present. A saved key without a token reads as
        // disconnected, because signAndSend could not use it.
        if (publicKey.isNullOrEmpty() || prefs.getString(KEY_AUTH_TOKEN, null).isNullOrEmpty()) {
            return WalletState()
        }
        return WalletState(
            publicKey = publicKey,
            connected = true,
            accountLabel = prefs.getString(KEY_ACCOUNT_LABEL, null),
        )
    }

    /** Asks the wallet to authorize an account; a refusal or failure throws with its message. */
    suspend fun connect(): WalletState = withContext(Dispatchers.IO) {
        val auth = WalletAppStub.authorize()
        // commit writes synchronously, which is acceptable here because the block already runs on
        // the IO dispatcher.
        prefs.edit()
            .putString(KEY_PUBLIC_KEY, auth.address)
            .putString(KEY_ACCOUNT_LABEL, auth.accountLabel)
            .putString(KEY_AUTH_TOKEN, auth.authToken)
            .commit()
        WalletState(publicKey = auth.address, connected = true, accountLabel = auth.accountLabel)
    }

    /** Deauthorizes at the wallet and forgets the session. */
    suspend fun disconnect(): WalletState = withContext(Dispatchers.IO) {
        // With no saved token, nothing is deauthorized but the session is still cleared. If
        // deauthorize throws, forget is not reached and the session stays saved.
        prefs.getString(KEY_AUTH_TOKEN, null)?.let { WalletAppStub.deauthorize(it) }
        forget()
        WalletState()
    }

    /**
     * Has the wallet sign and send one prepared [transaction] and returns its signature. Throws
     * [WalletSessionExpiredException], after forgetting the session, when the wallet no longer
     * accepts the saved authorization (or there is none).
     */
    suspend fun signAndSend(transaction: String): String = withContext(Dispatchers.IO) {
        val authToken = prefs.getString(KEY_AUTH_TOKEN, null)
            ?: throw WalletSessionExpiredException(SESSION_EXPIRED)
        try {
            WalletAppStub.signAndSend(authToken, transaction)
        } catch (e: UnknownAuthorizationException) {
            forget()
            throw WalletSessionExpiredException(SESSION_EXPIRED)
        }
    }

    private fun forget() {
        // clear removes every key in this prefs file, which is why the session lives under its own
        // file name.
        prefs.edit().clear().commit()
    }

    private companion object {
        const val PREFS_NAME = "norrabex_wallet"
        const val KEY_PUBLIC_KEY = "public_key"
        const val KEY_ACCOUNT_LABEL = "account_label"
        const val KEY_AUTH_TOKEN = "auth_token"
        const val SESSION_EXPIRED = "Wallet session expired. Connect your wallet again."
    }
}
