package com.rentato.watch

/**
 * Only id and name are required; the other four fields may be null.
 */
data class Channel(
    val id: Int,
    val name: String,
    val now: String?,
    val tv: String?,      // full tv feed
    val light: String?,   // lightweight tv feed
    val radio: String?,
)
