/*
 * A final subclass of x.g_2 whose methods each forward to the superclass method of the same name
 * and cast the result to RequestOptions, so chained option calls keep this type. It adds no fields
 * or logic. GlideRequests.u relies on it by wrapping options of any other class in a new
 * RequestOptions before passing them on. Each cast throws ClassCastException if the superclass
 * returns an object of another class.
 */
package app.glide;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import i.j_2;

import p.l_2;

public final class RequestOptions extends x.g_2 {

    /**
     * GlideRequests.u calls this on a fresh instance to take in options of another class.
     */
    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@NonNull x.a_2<?> options) {
        return (RequestOptions) super.a(options);
    }

    @Override
    @NonNull
    public RequestOptions b() {
        return (RequestOptions) super.b();
    }

    /**
     * The cast needs the superclass copy to have RequestOptions as its runtime class; because the
     * class is final, no subclass can take its place.
     */
    @Override
    @CheckResult
    public RequestOptions clone() {
        return (RequestOptions) super.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions d(@NonNull Class<?> clazz) {
        return (RequestOptions) super.d(clazz);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions e(@NonNull j_2 diskCacheStrategy) {
        return (RequestOptions) super.e(diskCacheStrategy);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions f(@NonNull l_2 strategy) {
        return (RequestOptions) super.f(strategy);
    }

    @Override
    @NonNull
    public RequestOptions J() {
        return (RequestOptions) super.J();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions K() {
        return (RequestOptions) super.K();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions L() {
        return (RequestOptions) super.L();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions M() {
        return (RequestOptions) super.M();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions P(int overrideWidth, int overrideHeight) {
        return (RequestOptions) super.P(overrideWidth, overrideHeight);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions Q(@NonNull com.bumptech.glide.h_2 priority) {
        return (RequestOptions) super.Q(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public <Y> RequestOptions U(@NonNull g.g_2<Y> option, @NonNull Y value) {
        return (RequestOptions) super.U(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions V(@NonNull g.f_2 key) {
        return (RequestOptions) super.V(key);
    }

    /**
     * The 0 to 1 range is a lint hint only; the value is forwarded without any check.
     */
    @Override
    @CheckResult
    @NonNull
    public RequestOptions W(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (RequestOptions) super.W(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions X(boolean skipMemoryCache) {
        return (RequestOptions) super.X(skipMemoryCache);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions Y(@NonNull g.l_2<Bitmap> transformation) {
        return (RequestOptions) super.Y(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions c0(boolean isTransformationRequired) {
        return (RequestOptions) super.c0(isTransformationRequired);
    }
}
