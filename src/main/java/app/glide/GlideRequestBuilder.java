/*
 * A typed request builder whose methods each call the superclass method of the same name with the
 * same arguments and cast the result back to GlideRequestBuilder. A chain of calls therefore keeps
 * this type and its extra method loadResource. No state or logic is added. Each cast succeeds only
 * if the superclass returns an object whose runtime class is GlideRequestBuilder, and otherwise
 * throws ClassCastException. The constructor is package-private, and GlideRequests.i creates the
 * instances.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.k_2;
import com.bumptech.glide.l_2;

import i.j_2;

public class GlideRequestBuilder<TranscodeType> extends k_2<TranscodeType> {
    GlideRequestBuilder(
            @NonNull com.bumptech.glide.c_2 glide,
            @NonNull l_2 requestManager,
            @NonNull Class<TranscodeType> transcodeClass,
            @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> loadResource(@DrawableRes @RawRes @Nullable Integer res) {
        // res may be null and is forwarded unchanged to q0; the annotations only let lint check
        // that it names a drawable or raw resource.
        return (GlideRequestBuilder<TranscodeType>) super.q0(res);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> r0(@Nullable Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.r0(model);
    }

    @Override
    @NonNull
    public GlideRequestBuilder<TranscodeType> J() {
        return (GlideRequestBuilder<TranscodeType>) super.J();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> K() {
        return (GlideRequestBuilder<TranscodeType>) super.K();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> L() {
        return (GlideRequestBuilder<TranscodeType>) super.L();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> M() {
        return (GlideRequestBuilder<TranscodeType>) super.M();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> P(int overrideWidth, int overrideHeight) {
        return (GlideRequestBuilder<TranscodeType>) super.P(overrideWidth, overrideHeight);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> Q(@NonNull com.bumptech.glide.h_2 priority) {
        return (GlideRequestBuilder<TranscodeType>) super.Q(priority);
    }

    /**
     * Y ties the option's type to its value, so the compiler rejects a value of another type.
     */
    @Override
    @CheckResult
    @NonNull
    public <Y> GlideRequestBuilder<TranscodeType> U(@NonNull g.g_2<Y> option,
                                                      @NonNull Y value) {
        return (GlideRequestBuilder<TranscodeType>) super.U(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> V(@NonNull g.f_2 signature) {
        return (GlideRequestBuilder<TranscodeType>) super.V(signature);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> W(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>) super.W(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> X(boolean skipMemoryCache) {
        return (GlideRequestBuilder<TranscodeType>) super.X(skipMemoryCache);
    }

    /**
     * Only a g.l_2 typed for Bitmap is accepted here.
     */
    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> Y(@NonNull g.l_2<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>) super.Y(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> c0(boolean isTransformationRequired) {
        return (GlideRequestBuilder<TranscodeType>) super.c0(isTransformationRequired);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> d0(
            @Nullable x.f_2<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.d0(requestListener);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> a(@NonNull x.a_2<?> requestOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    @Override
    @CheckResult
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * The wildcard parameter accepts a Class of any type.
     */
    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> d(@NonNull Class<?> resourceClass) {
        return (GlideRequestBuilder<TranscodeType>) super.d(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> e(@NonNull j_2 diskCacheStrategy) {
        return (GlideRequestBuilder<TranscodeType>) super.e(diskCacheStrategy);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> f(@NonNull p.l_2 strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.f(strategy);
    }
}
