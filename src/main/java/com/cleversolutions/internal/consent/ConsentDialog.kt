/*
 * Shows the consent prompt on whichever activity is in front and records the user's answer. The
 * object listens to activity lifecycle events; each resume, or the destruction of the tracked
 * activity, reposts run on the main thread, which either builds a fresh dialog on the current
 * activity or dismisses the old one and waits. A click on agree or decline dismisses the dialog
 * and, on the worker thread, stores the answer, unregisters the listener and resets the consent
 * flow. A dialog that fails to build counts as a decline.
 */
package com.cleversolutions.internal.consent

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.PaintDrawable
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.appcompat.app.AppCompatDialog
import com.cleversolutions.ads.android.R
import com.cleversolutions.basement.AppThreads
import com.cleversolutions.internal.services.ActivityListener
import com.cleversolutions.internal.services.ServiceHub
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class ConsentDialog(activity: Activity?) : ActivityListener, View.OnClickListener, Runnable {

    private var activity: Activity? = activity
    private var dialog: AppCompatDialog? = null

    init {
        // Registration happens in the constructor, so the instance keeps receiving lifecycle calls
        // until applyConsent removes it.
        ServiceHub.instance.activityCallbacks.listenerRegistry().addListener(this)
    }

    private fun addBulletItem(group: ViewGroup, text: String, @DrawableRes iconRes: Int) {
        val textView = TextView(group.context)
        textView.text = text
        textView.setTextColor(Color.BLACK)
        // The padding is 5 dp converted to pixels, for example 10 px at density 2.0.
        textView.compoundDrawablePadding = (5 * group.context.resources.displayMetrics.density).toInt()
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
        group.addView(textView)
    }

    @MainThread
    private fun createDialog(activity: Activity): AppCompatDialog {
        val dialog: AppCompatDialog = try {
            // Throws when the Material library is absent, which sends creation to the fallback
            // dialog with the same content and settings.
            Class.forName("com.google.android.material.bottomsheet.BottomSheetDialog")
            BottomSheetDialog(activity).apply {
                setCancelable(false)
                setDismissWithAnimation(true)
                setContentView(R.layout.a)
                behavior.isDraggable = false
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        } catch (t: Throwable) {
            // If the BottomSheet dialog cannot be created, use a simple dialog
            SimpleConsentDialog(activity).apply {
                setCancelable(false)
                dismissWithAnimation = true
                setContentView(R.layout.a)
                behavior().isDraggable = false
                behavior().state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        val tv = TypedValue()
        // If the theme resolves the attribute, its data becomes the accent color and the button is
        // tinted; otherwise a fixed color is used and the button gets a rounded painted
        // background.
        val darkColor = activity.theme?.resolveAttribute(R.attr.a, tv, true) == true
        val appColor = if (darkColor) tv.data else Color.rgb(25, 118, 210)
        dialog.findViewById<ImageView>(R.id.p)?.setColorFilter(appColor, PorterDuff.Mode.SRC_IN)
        dialog.findViewById<TextView>(R.id.m)?.apply {
            val message = buildString {
                append(activity.packageManager.getApplicationLabel(activity.applicationInfo))
                append(" personalizes your advertising experience by showing you ads that our partners believe are more relevant and useful to you. ")
                append("Refer to our ")
                // The link points at the consent flow's policy URL, which falls back to a default
                // page when none was set.
                append("<a href=\"${ServiceHub.instance.consentManager.policyUrl}\">Privacy Policy</a>")
                append(" for details.")
            }
            text = if (Build.VERSION.SDK_INT >= 24) {
                Html.fromHtml(message, 32)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(message)
            }
            // Without this movement method the anchor in the HTML text would not respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
            setLinkTextColor(appColor)
        }
        dialog.findViewById<Button>(R.id.k)?.apply {
            setOnClickListener(this@ConsentDialog)
            if (darkColor) {
                backgroundTintList = ColorStateList.valueOf(appColor)
            } else {
                val bg = PaintDrawable(appColor)
                bg.setCornerRadius(100f)
                background = bg
            }
            // Relative luminance picks the button text color; on older APIs it is computed from
            // the raw channels, so pure blue gives 0.0722 and white text while pure yellow gives
            // 0.9278 and black text.
            val color = if (Build.VERSION.SDK_INT >= 24)
                Color.luminance(appColor)
            else (0.2126 * (Color.red(appColor) / 255.0) +
                    0.7152 * (Color.green(appColor) / 255.0) +
                    0.0722 * (Color.blue(appColor) / 255.0)).toFloat()
            setTextColor(if (color < 0.5) Color.WHITE else Color.BLACK)
        }
        dialog.findViewById<TextView>(R.id.n)?.apply {
            setOnClickListener(this@ConsentDialog)
            // Under the ccpa regulation the decline button takes a different string resource, and
            // the third bullet below changes its wording to match.
            if (ServiceHub.instance.preferenceStore.privacyRegulation() == "ccpa")
                text = resources.getText(R.string.b)
        }
        dialog.findViewById<LinearLayout>(R.id.l)?.apply {
            addBulletItem(this, "You would like a personalized ad experience", R.drawable.e)
            addBulletItem(this, "You help to keep our content free for everyone", R.drawable.b)
            if (ServiceHub.instance.preferenceStore.privacyRegulation() == "ccpa")
                addBulletItem(this, "You authorize the sale or sharing of device information", R.drawable.a)
            else addBulletItem(this, "You authorize the store or access to device information", R.drawable.a)
        }
        // The dialog is already showing when the caller stores it.
        dialog.show()
        return dialog
    }

    override fun onResumed(activity: Activity) {
        // Any dialog on the previous activity is dismissed, and run builds a new one on the
        // resumed activity.
        dialog?.dismiss()
        this.activity = activity
        AppThreads.postToMainNow(this)
    }

    override fun onDestroyed(activity: Activity) {
        // run then dismisses the dialog and waits for the next resumed activity.
        if (activity == this.activity) {
            this.activity = null
            AppThreads.postToMainNow(this)
        }
    }

    override fun onClick(view: View?) {
        val agreed = when (view?.id) {
            R.id.k -> true
            R.id.n -> false
            else -> return
        }
        // Disabling the view blocks a second answer from a repeated tap.
        view?.isEnabled = false
        submitChoice(agreed)
    }

    private fun submitChoice(agreed: Boolean) {
        dialog?.dismiss()
        // Storing the answer is moved off the main thread.
        AppThreads.postToWorker { applyConsent(this, agreed) }
    }

    override fun run() {
        try {
            val activity = activity
            // A finishing activity cannot host a dialog, so this pass only dismisses and waits for
            // the next resume.
            if (activity != null && !activity.isFinishing) {
                dialog = createDialog(activity)
            } else {
                dialog?.dismiss()
                val services = ServiceHub.instance
                if (services.isNativeDebugMode)
                    Log.d("CAS", "The consent flow is waiting for the Activity.")
            }
        } catch (ex: Throwable) {
            Log.e("CAS", "Create GDPR dialog failed: $ex", ex)
            // Any failure while building the dialog is recorded as declined consent, so the flow
            // still completes.
            submitChoice(false)
        }
    }

    companion object {
        @WorkerThread
        private fun applyConsent(owner: ConsentDialog, withPermission: Boolean) {
            val services = ServiceHub.instance
            val callbacks = services.activityCallbacks
            // Unregistering first stops later resumes from showing the dialog again.
            callbacks.listenerRegistry().removeListener(owner)
            val store = services.preferenceStore
            store.setUserConsent(withPermission)
            // Resetting clears the presented flag and the policy link in the consent flow.
            services.consentManager.reset()
        }
    }
}
