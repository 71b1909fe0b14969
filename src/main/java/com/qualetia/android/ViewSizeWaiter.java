/*
 * Delivers a measured view to a listener exactly once. This happens either at once or from the
 * first global layout after which both measured sides are positive.
 */
package com.qualetia.android;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Waits until a view has been measured, then tells its listener.
 */
class ViewSizeWaiter<T extends View> {

    interface SizeListener<T extends View> {
        /**
         * Called once {@code view} has a size.
         */
        void onHasSize(T view);

        /**
         * Called after onHasSize; the waiter is done.
         */
        void onFinished();
    }

    private final T view;

    ViewSizeWaiter(T view) {
        this.view = view;
    }

    /**
     * Tells {@code listener} at once if the view already has a size, else after the layout that
     * gives it one.
     */
    void setListener(final SizeListener<T> listener) {
        if (hasSize()) {
            report(listener);
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // A layout pass can leave the view at zero size, for example while it is
                        // hidden, so the listener stays registered until a pass gives it a size.
                        if (hasSize()) {
                            // The listener is removed before reporting, so a layout caused by the
                            // size listener cannot report a second time.
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            report(listener);
                        }
                    }
                });
    }

    private boolean hasSize() {
        // Both sides must be positive; a view laid out at width 0 never reports.
        return view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0;
    }

    private void report(SizeListener<T> listener) {
        listener.onHasSize(view);
        listener.onFinished();
    }
}
