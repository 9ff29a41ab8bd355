/*
 * Turns a network name into a holder that records whether the name was empty, whether adapter
 * lookup failed, and the adapter instance if one was made. createHolder loads the adapter by
 * reflection through createAdapter and sorts errors into missing classes, which set failed, and
 * all other throwables, which leave failed false with a null adapter.
 */
package com.cleversolutions.internal.mediation

import android.util.Log
import com.cleversolutions.ads.mediation.LogBuilder
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.internal.services.CoreSettings
import java.util.Locale

internal class AdapterHolder private constructor(
    val emptyNet: Boolean,
    val failed: Boolean,
    val adapter: MediationAdapter?
) {
    companion object AdapterFactory {
        fun createHolder(net: String): AdapterHolder {
            // Returning early here also keeps createAdapter from reading name[0] of an empty
            // string.
            if (net.isEmpty()) return AdapterHolder(emptyNet = true, failed = true, adapter = null)
            return try {
                AdapterHolder(emptyNet = false, failed = false, createAdapter(net))
            } catch (e: NoClassDefFoundError) {
                // A missing adapter class, or a class it depends on, gives failed = true with no
                // adapter.
                AdapterHolder(emptyNet = false, failed = true, null)
            } catch (e: ClassNotFoundException) {
                AdapterHolder(emptyNet = false, failed = true, null)
            } catch (e: Throwable) {
                // Other errors, such as a constructor that throws, give failed = false and a null
                // adapter, and are logged only in native debug mode.
                if (CoreSettings.isNativeDebugMode) {
                    Log.d("CAS", "Create [$net]: " + e)
                }
                AdapterHolder(emptyNet = false, failed = false, adapter = null)
            }
        }

        /**
         * Unknown names fall through the when to the empty string at the end.
         */
        fun toShortName(net: String): String {
            when (net) {
                "AdMob" -> return "AM"
                "AppLovin" -> return "AL"
                "Facebook" -> return "FB"
                "IronSource" -> return "IS"
                "Fyber" -> return "F"
                "Chartboost" -> return "CB"
                "Unity" -> return "U"
                "Vungle" -> return "V"
                "Kidoz" -> return "K"
                "myTarget" -> return "MT"
                "Mintegral" -> return "MB"
                "InMobi" -> return "IM"
                "Pangle" -> return "Pa"
                "Tapjoy" -> return "TJ"
                "PSVTarget" -> return "P"
                "AdColony" -> return "AC"
                "HyprMX" -> return "HMX"
                "Yandex" -> return "Ya"
                "SuperAwesome" -> return "SuA"
            }
            return ""
        }

        /**
         * Builds the class name from the package prefix, the name with its first letter
         * title-cased, and the suffix Adapter, so "myTarget" becomes
         * com.cleversolutions.adapters.MyTargetAdapter; a class that is not a MediationAdapter
         * yields null through the safe cast.
         */
        private fun createAdapter(net: String): MediationAdapter? {
            val builder = LogBuilder.create("com.cleversolutions.adapters.")
            var name: String = net
            // Adapter class names start with an upper case letter
            if (Character.isLowerCase(name[0])) {
                name = name[0].titlecase(Locale.ENGLISH) + name.substring(1)
            }
            val clazz: Class<*> = Class.forName(
                builder.append(name).append("Adapter")
                    .toString()
            )
            return clazz.newInstance() as? MediationAdapter
        }
    }
}
