package com.calmetix.player.api

/** Thrown when the server rejects the device token with a 401. */
class UnauthorizedException : Exception("Device token rejected (401) — screen may have been unpaired")
