/*
 * Decides how an ad image is fetched. A URL that the backend client does not count as its image
 * server's is fetched as it is. Any other URL first waits for the view's measured width and
 * height, adds them and any metadata to the query, and is then fetched. Every fetch goes through
 * backendClient with the same two placeholder drawables.
 */
package com.qualetia.android;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

/**
 * Shows an ad's image through the BackendClient. The image server is asked for the image at the
 * size of the view, with the image's metadata.
 */
class ImageLoaderImpl implements NamoImageLoader {

    private final BackendClient backendClient;
    private final String url;
    private final String metadata;

    /**
     * Without metadata, the sized URL carries only width and height.
     */
    ImageLoaderImpl(BackendClient backendClient, String url) {
        this(backendClient, url, null);
    }

    ImageLoaderImpl(BackendClient backendClient, String url, String metadata) {
        this.backendClient = backendClient;
        this.url = url;
        this.metadata = metadata;
    }

    @Override
    public void into(ImageView imageView) {
        Preconditions.checkNotNull(imageView);
        if (!backendClient.isImageServerUrl(url)) {
            fetch(url, imageView);
            return;
        }
        new ViewSizeWaiter<ImageView>(imageView).setListener(
                new ViewSizeWaiter.SizeListener<ImageView>() {
                    @Override
                    public void onHasSize(ImageView view) {
                        Uri.Builder sizedUrl = Uri.parse(url).buildUpon()
                                .appendQueryParameter("width", Integer.toString(view.getMeasuredWidth()))
                                .appendQueryParameter("height", Integer.toString(view.getMeasuredHeight()));
                        // Null and empty metadata are both left out; for example, a 300×200 view
                        // with metadata m adds width=300&height=200&metadata=m.
                        if (!TextUtils.isEmpty(metadata)) {
                            sizedUrl.appendQueryParameter("metadata", metadata);
                        }
                        fetch(sizedUrl.build().toString(), view);
                    }

                    // Nothing to undo here, since the waiter never leaves its layout listener
                    // registered after reporting.
                    @Override
                    public void onFinished() {
                    }
                });
    }

    private void fetch(String imageUrl, ImageView imageView) {
        backendClient.fetchSizedImage(imageUrl, imageView, R.drawable.namo_placeholder,
                R.drawable.namo_error_placeholder);
    }
}
