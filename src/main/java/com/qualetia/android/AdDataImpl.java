/*
 * Holds the fields parsed for one ad, filled in through the nested Builder, whose create() hands
 * every value to the private constructor. The builder's click target URL becomes the ad's action
 * URL. The loader methods pass the stored URLs and texts to ImageLoaderImpl and TextLoaderImpl,
 * together with the backend client. The main text loader reports each laid-out view back to the
 * backend under the ad's id. Package-private getters expose the id and URLs to the placer for
 * impression and click handling.
 */
package com.qualetia.android;

import android.widget.TextView;

/**
 * Holds information parsed from an ad response.
 */
class AdDataImpl implements NamoAdData {
  private enum TextLength {
    SHORT, MEDIUM, LONG;
  }

  /**
   * Shared with every image and text loader this ad creates, so image fetches and layout logging
   * go through the same client.
   */
  private final BackendClient backendClient;

  private final String id;
  private final String advertiserName;
  private final String advertiserLogoUrl;
  private final String shortText;
  private final String mediumText;
  private final String longText;
  private final String imageUrl;
  private final String imageMetadata;
  private final String actionUrl;
  private final String impressionTrackingUrl;
  private final String clickTrackingUrl;
  private final NamoActionType actionType;

  private AdDataImpl(BackendClient backendClient, String id, String advertiserName,
      String advertiserLogoUrl, String shortText, String mediumText, String longText,
      String imageUrl, String imageMetadata, String actionUrl, String impressionTrackingUrl,
      String clickTrackingUrl, NamoActionType actionType) {
    this.backendClient = backendClient;
    this.id = id;
    this.advertiserName = advertiserName;
    this.advertiserLogoUrl = advertiserLogoUrl;
    this.shortText = shortText;
    this.mediumText = mediumText;
    this.longText = longText;
    this.imageUrl = imageUrl;
    this.imageMetadata = imageMetadata;
    this.actionUrl = actionUrl;
    this.impressionTrackingUrl = impressionTrackingUrl;
    this.clickTrackingUrl = clickTrackingUrl;
    this.actionType = actionType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NamoImageLoader loadImage() {
    // The main image loader also gets the metadata string, while the advertiser icon uses the
    // constructor without metadata.
    return new ImageLoaderImpl(backendClient, imageUrl, imageMetadata);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NamoImageLoader loadAdvertiserIcon() {
    return new ImageLoaderImpl(backendClient, advertiserLogoUrl);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NamoTextLoader loadText() {
    // The texts are passed in the order short, medium, long, so an index into this array follows
    // that order.
    final String[] textValues = new String[] { shortText, mediumText, longText };
    return new TextLoaderImpl(textValues, new TextLoaderImpl.LoadListener() {
      @Override
      public void onTextLoaded(TextView textView, int emCount) {
        // Each laid-out text view is reported under this ad's id, along with the number of ems
        // that fit in it.
        backendClient.logLayoutInfo("text", id, emCount, textView);
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NamoTextLoader loadAdvertiserName() {
    // A single-entry array with a null listener, so the advertiser name's layout is never logged
    // the way the main text is.
    final String[] textValues = new String[] { advertiserName };
    return new TextLoaderImpl(textValues, null);
  }

  @Override
  public NamoActionType getActionType() {
    return actionType;
  }

  /**
   * The placer uses the id to skip ads it has already counted and to check that a reused view
   * still shows this ad.
   */
  String getId() {
    return id;
  }

  String getActionUrl() {
    return actionUrl;
  }

  String getImpressionTrackingUrl() {
    return impressionTrackingUrl;
  }

  String getClickTrackingUrl() {
    return clickTrackingUrl;
  }

  /**
   * Every field starts as null, and any setter that is not called leaves null in the created ad.
   * Setters return the builder for chaining, and each create() call makes a new instance from the
   * current values.
   */
  static class Builder {
    private final BackendClient backendClient;

    private String id;
    private String advertiserName;
    private String advertiserLogoUrl;
    private String shortText;
    private String mediumText;
    private String longText;
    private String imageUrl;
    private String imageMetadata;
    private String clickTargetUrl;
    private String impressionTrackingUrl;
    private String clickTrackingUrl;
    private NamoActionType actionType;

    Builder(BackendClient backendClient) {
      this.backendClient = backendClient;
    }

    public Builder setId(String id) {
      this.id = id;
      return this;
    }

    public Builder setAdvertiserName(String name) {
      this.advertiserName = name;
      return this;
    }

    public Builder setAdvertiserLogoUrl(String url) {
      this.advertiserLogoUrl = url;
      return this;
    }

    public Builder setShortText(String shortText) {
      this.shortText = shortText;
      return this;
    }

    public Builder setMediumText(String mediumText) {
      this.mediumText = mediumText;
      return this;
    }

    public Builder setLongText(String longText) {
      this.longText = longText;
      return this;
    }

    public Builder setImageUrl(String url) {
      this.imageUrl = url;
      return this;
    }

    public Builder setImageMetadata(String metadata) {
      this.imageMetadata = metadata;
      return this;
    }

    /**
     * Stored here under the name click target, but passed to the constructor as the ad's
     * actionUrl.
     */
    public Builder setClickTargetUrl(String url) {
      this.clickTargetUrl = url;
      return this;
    }

    public Builder setImpressionTrackingUrl(String trackingUrl) {
      this.impressionTrackingUrl = trackingUrl;
      return this;
    }

    public Builder setClickTrackingUrl(String trackingUrl) {
      this.clickTrackingUrl = trackingUrl;
      return this;
    }

    public Builder setActionType(NamoActionType actionType) {
      this.actionType = actionType;
      return this;
    }

    public AdDataImpl create() {
      return new AdDataImpl(backendClient, id, advertiserName, advertiserLogoUrl, shortText,
          mediumText, longText, imageUrl, imageMetadata, clickTargetUrl, impressionTrackingUrl,
          clickTrackingUrl, actionType);
    }
  }
}
