package com.norrabex.app

/** SOL and one token's balance of a wallet; a token it does not hold reads 0. */
data class WalletBalance(
    val sol: Double,
    val token: Double,
)
