/*
 * Inflates one layout resource for each ad view and fills whichever of four known child views it
 * finds, handing each one to the ad's matching loader. The format id is only stored and returned.
 */
package com.qualetia.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Binds ads into a layout that holds some of the views namo_ad_text, namo_advertiser_name,
 * namo_advertiser_icon and namo_ad_image. A view the layout lacks is passed over.
 */
class SimpleAdViewBinder implements NamoAdViewBinder {

    private final Context context;
    private final int layoutId;
    private final String formatId;

    SimpleAdViewBinder(Context context, int layoutId, String formatId) {
        this.context = context;
        this.layoutId = layoutId;
        this.formatId = formatId;
    }

    @Override
    public View createView(ViewGroup parent) {
        // Passing parent with attachToRoot false gives the root proper layout params but leaves
        // adding it to the caller.
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    @Override
    public void bindAdData(View view, NamoAdData adData) {
        // Views are looked up in view's own tree, so binding into a view of another layout fills
        // only the ids it shares.
        TextView adText = view.findViewById(R.id.namo_ad_text);
        if (adText != null) {
            adData.loadText().into(adText);
        }
        TextView advertiserName = view.findViewById(R.id.namo_advertiser_name);
        if (advertiserName != null) {
            adData.loadAdvertiserName().into(advertiserName);
        }
        ImageView advertiserIcon = view.findViewById(R.id.namo_advertiser_icon);
        if (advertiserIcon != null) {
            adData.loadAdvertiserIcon().into(advertiserIcon);
        }
        ImageView adImage = view.findViewById(R.id.namo_ad_image);
        if (adImage != null) {
            adData.loadImage().into(adImage);
        }
    }

    @Override
    public String getFormatIdentifier() {
        return formatId;
    }
}
