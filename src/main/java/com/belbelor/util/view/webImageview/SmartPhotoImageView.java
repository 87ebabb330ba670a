/*
 * A PhotoView that takes its picture from a URL through the shared Universal Image Loader
 * instance. The setImageUrl overloads fill the arguments they lack with null and delegate to
 * setImage. setImage builds caching and decoding options plus optional placeholder and fallback
 * images, then starts the load. On completion it optionally applies a mask and then calls an
 * optional listener.
 */
package com.belbelor.util.view.webImageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.belbelor.util.view.webImageview.ImageUrlAsyncTask.OnImageLoadedListener;

import uk.co.senab.photoview.PhotoView;

/**
 * 通过URL显示图片的视图
 */
public class SmartPhotoImageView extends PhotoView {
    public SmartPhotoImageView(Context context) {
        super(context);
    }

    public SmartPhotoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartPhotoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A bare URL loads with no placeholder, fallback, mask or listener, so the loader's configured
     * defaults apply while loading and on failure.
     */
    public void setImageUrl(String url) {
        setImageUrl(url, null, null, null);
    }

    public void setImageUrl(String url, OnImageLoadedListener completeListener) {
        setImageUrl(url, null, null, completeListener);
    }

    public void setImageUrl(String url, Integer fallbackResource) {
        setImageUrl(url, fallbackResource, null, null);
    }

    public void setImageUrl(String url, Integer fallbackResource, OnImageLoadedListener completeListener) {
        setImageUrl(url, fallbackResource, null, completeListener);
    }

    public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource) {
        setImageUrl(url, fallbackResource, loadingResource, null);
    }

    /**
     * Every overload without a mask ends here and passes a null mask, so its image is shown
     * exactly as decoded.
     */
    public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource, OnImageLoadedListener completeListener) {
        setImageUrl(url, fallbackResource, loadingResource, null, completeListener);
    }

    public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource, Bitmap maskBitmap, OnImageLoadedListener completeListener) {
        setImage(url, fallbackResource, loadingResource, maskBitmap, completeListener);
    }

    /**
     * Each call builds its own options object, so settings never carry over from an earlier
     * request on the same view.
     */
    public void setImage(String url, Integer fallbackResource, Integer loadingResource, final Bitmap maskBitmap, final OnImageLoadedListener completeListener) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        if (loadingResource != null)
            builder.showImageOnLoading(loadingResource);

        // The same resource serves an empty URI and a failed load. A null url therefore shows the
        // fallback at once.
        if (fallbackResource != null)
            builder.showImageForEmptyUri(fallbackResource).showImageOnFail(fallbackResource);

        // The old picture is kept until it is replaced. Bitmaps are cached in memory and on disk,
        // shrunk by integer sample factors, and decoded as RGB_565 at two bytes per pixel with no
        // alpha.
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
                // The masked result overwrites the bitmap the loader has just set. Masking needs
                // both a decoded bitmap and a mask.
                if (bitmap != null && maskBitmap != null) {
                    Bitmap maskedBmp = ImageUrlAsyncTask.maskingImage(bitmap, maskBitmap);
                    setImageBitmap(maskedBmp);
                }

                // The listener gets the original, unmasked bitmap and runs only after a completed
                // load, since the other callbacks do nothing.
                if (completeListener != null) {
                    completeListener.onImageLoaded(SmartPhotoImageView.this, bitmap);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }
}
