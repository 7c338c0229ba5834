package com.rentato.watch

// Site info; null = field absent.
data class SiteInfo(
    val site: String,
    val name: String?,
    val logo: String?,
    val about: String?,
    val address: String?,
    val phone: String?,
    val email: String?,
    val whatsapp: String?,
    val facebook: String?,
    val youtube: String?,
    val instagram: String?,
    val categories: List<Pair<Int, String>>,
)
