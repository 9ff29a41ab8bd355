/*
 * Holds the analytics event names and an optional listener; code outside this object can read them
 * but never assign them.
 */
package com.cleversolutions.basement

import android.os.Bundle

object AnalyticsEvents {

	 var targetAdEvent = "PSVTargetAd"
		private set

	 var impressionEvent = "CAS_Impression"
		private set

	 var failEvent = "CAS_Fail"
		private set

	 var adEvent = "PSV_AdEvent"
		private set

	 var listener: EventListener? = null
		private set



	fun interface EventListener{
		fun onEvent(event: String, param: Bundle)
	}
}
