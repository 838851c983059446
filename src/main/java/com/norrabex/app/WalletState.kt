package com.norrabex.app

/**
 * The wallet as the UI sees it; the defaults describe a disconnected wallet with no error.
 */
data class WalletState(
    val publicKey: String = "",
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val error: String? = null,
    val accountLabel: String? = null,
)
