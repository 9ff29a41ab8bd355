/*
 * Reads privacy flag, consent and opt-out values by key; each may be null.
 */
package com.cleversolutions.ads.mediation

interface PrivacySettings {
    fun readFlag(key: String): Boolean?
    fun readConsent(key: String): Boolean?
    fun readOptOut(key: String): Boolean?
}
