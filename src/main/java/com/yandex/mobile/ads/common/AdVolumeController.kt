/*
 * Keeps the SDK-wide volume and mute state in a shared audio settings object, reading and writing
 * it only under that object's lock.
 */
package com.yandex.mobile.ads.common

import yads.AudioSettings
import yads.SettingsLocator

/**
 * Provides control over volume settings for the mobile ads SDK.
 */
object AdVolumeController {
    /**
     * Volume level for the mobile ads SDK.
     */
    var volume: Float
        get() {
            val settings = audioSettings
            // An unset volume reads as 1.0f.
            return synchronized(settings.lock) { settings.volume ?: 1.0f }
        }
        set(value) {
            val settings = audioSettings
            // NaN leaves the stored volume untouched; other values are clamped to [0, 1]
            if (value.isNaN()) {
                return
            }
            synchronized(settings.lock) {
                // For example, 1.5f is stored as 1.0f and -0.2f as 0.0f.
                settings.volume = value.coerceIn(0.0f, 1.0f)
            }
        }

    /**
     * Mute state for the mobile ads SDK.
     */
    var isMuted: Boolean
        get() {
            val settings = audioSettings
            // An unset mute flag reads as false.
            return synchronized(settings.lock) { settings.muted ?: false }
        }
        set(value) {
            val settings = audioSettings
            synchronized(settings.lock) {
                settings.muted = value
            }
        }

    /**
     * Looked up again on every access instead of cached, so each accessor sees the current
     * settings instance.
     */
    private val audioSettings: AudioSettings
        get() = SettingsLocator.settings.audioSettings
}
