/*
 * A request manager subclass whose i, j and asDrawable hand out GlideRequestBuilder instances. It
 * also makes sure every options object passed on through u is a RequestOptions.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.l_2;
import com.bumptech.glide.manager.r_2;

public class GlideRequests extends l_2 {
    public GlideRequests(
            @NonNull com.bumptech.glide.c_2 glide,
            @NonNull com.bumptech.glide.manager.l_2 lifecycle,
            @NonNull r_2 requestManagerTreeNode,
            @NonNull Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    // Options that are not RequestOptions yet are wrapped into RequestOptions first
    @Override
    protected void u(@NonNull x.g_2 options) {
        // Either way, super.u receives a RequestOptions; other options are passed through a on a
        // fresh instance.
        if (options instanceof RequestOptions) {
            super.u(options);
        } else {
            super.u(new RequestOptions().a(options));
        }
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Bitmap> j() {
        return (GlideRequestBuilder<Bitmap>) super.j();
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<t.c_2> asDrawable() {
        // Casts the result of k, which must be a GlideRequestBuilder at runtime.
        return (GlideRequestBuilder<t.c_2>) super.k();
    }

    @CheckResult
    @NonNull
    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> i(@NonNull Class<ResourceType> resourceClass) {
        // Passes the inherited fields b and c as the glide and context arguments, and this as the
        // request manager.
        return new GlideRequestBuilder<>(b, this, resourceClass, c);
    }
}
