package com.rentato.watch

// A station and its channels.
data class Lineup(
    val station: String,
    val channels: List<Channel>,
)
