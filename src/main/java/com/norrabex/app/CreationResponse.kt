package com.norrabex.app

/** The unsigned transaction that creates a token. */
data class CreationResponse(
    val transaction: String,
)
