package com.rentato.watch

/**
 * From Site.parseNews, link is always http(s), and image is http(s) or null.
 */
data class NewsItem(
    val id: Int,
    val title: String,
    val date: String?,
    val link: String,
    val image: String?,
)
