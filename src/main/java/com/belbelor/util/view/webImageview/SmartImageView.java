/*
 * An ImageView that loads a picture from a URL through the shared Universal Image Loader instance.
 * Every setImageUrl overload fills the arguments it lacks with null and passes them on to
 * setImage. setImage builds display options from the optional placeholder and fallback resources,
 * then starts the load. When loading completes, an optional mask bitmap is applied and the
 * optional listener is called.
 */
package com.belbelor.util.view.webImageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.belbelor.util.view.webImageview.ImageUrlAsyncTask.OnImageLoadedListener;

/**
 * 通过URL显示图片的视图
 */
public class SmartImageView extends ImageView {
    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * With only a URL there is no placeholder, fallback, mask or listener, so the loader's
     * configured defaults decide what shows while loading and on failure.
     */
    public void setImageUrl(String url) {
        setImageUrl(url, null, null, null, null);
    }

    public void setImageUrl(String url, OnImageLoadedListener completeListener) {
        setImageUrl(url, null, null, completeListener);
    }

    public void setImageUrl(String url, Integer fallbackResource) {
        setImageUrl(url, fallbackResource, null, null, null);
    }

    public void setImageUrl(String url, Integer fallbackResource, OnImageLoadedListener completeListener) {
        setImageUrl(url, fallbackResource, null, completeListener);
    }

    public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource) {
        setImageUrl(url, fallbackResource, loadingResource, null, null);
    }

    /**
     * This overload and the two-argument listener form reach the five-argument overload with a
     * null mask, so the loaded bitmap is shown unmasked.
     */
    public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource, OnImageLoadedListener completeListener) {
        setImageUrl(url, fallbackResource, loadingResource, null, completeListener);
    }

    public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource, Bitmap maskBitmap) {
        setImage(url, fallbackResource, loadingResource, maskBitmap, null);
    }

    public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource, Bitmap maskBitmap, OnImageLoadedListener completeListener) {
        setImage(url, fallbackResource, loadingResource, maskBitmap, completeListener);
    }

    /**
     * Options are built anew on each call. A null resource leaves that state unset for this
     * request rather than clearing anything on the view.
     */
    public void setImage(String url, Integer fallbackResource, Integer loadingResource, final Bitmap maskBitmap, final OnImageLoadedListener completeListener) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        if (loadingResource != null)
            builder.showImageOnLoading(loadingResource);

        // One fallback covers both an empty URI and a failed load, so a null url with a fallback
        // resource shows that resource without any download.
        if (fallbackResource != null)
            builder.showImageForEmptyUri(fallbackResource).showImageOnFail(fallbackResource);

        // The old image stays until the placeholder or the new bitmap replaces it. Results are
        // cached in memory and on disk and decoded with integer subsampling. RGB_565 uses two
        // bytes per pixel with no alpha, half of ARGB_8888.
        builder.resetViewBeforeLoading(false)  // default
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565);

        ImageLoader.getInstance().displayImage(url, this, builder.build(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // The loader has already displayed the raw bitmap, so the masked copy replaces it
                // afterwards. With no mask, or a null bitmap, the view keeps what the loader set.
                if (bitmap != null && maskBitmap != null) {
                    Bitmap maskedBmp = ImageUrlAsyncTask.maskingImage(bitmap, maskBitmap);
                    setImageBitmap(maskedBmp);
                }

                // The listener receives the unmasked bitmap and is called only here. The failure
                // and cancellation callbacks are empty, so it is never told about those outcomes.
                if (completeListener != null) {
                    completeListener.onImageLoaded(SmartImageView.this, bitmap);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }
}
