/*
 * Exception for an expired pairing code, with a fixed message and no cause.
 */
package com.calmetix.player.api

class PairingCodeExpiredException : Exception("Pairing code expired")
