/*
 * Enumerates exactly two modes, TV and RADIO, with no other value.
 */
package com.rentato.watch

enum class Mode { TV, RADIO }
