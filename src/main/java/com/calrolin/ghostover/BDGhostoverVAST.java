/*
 * Holds everything collected from one VAST chain. The parser adds to a single instance for the ad
 * tag and for every wrapper it follows, so the lists gather entries from all levels while
 * clickThrough keeps the last value set. Getters return the live collections, so callers see the
 * stored data and can change it directly.
 */
package com.calrolin.ghostover;

import java.util.ArrayList;
import java.util.TreeMap;

class BDGhostoverVAST {

    private String clickThrough;

    private ArrayList<String> tags = new ArrayList<>();
    private ArrayList<String> errors = new ArrayList<>();
    private ArrayList<String> impressions = new ArrayList<>();
    /**
     * Keyed by the Tracking element's event attribute. TreeMap keys compare case-sensitively, so
     * trackEvent must pass the same spelling.
     */
    private TreeMap<String, ArrayList<String>> trackingEvents = new TreeMap<>();
    private ArrayList<String> clickTrackings = new ArrayList<>();
    private ArrayList<BDGhostoverVASTMediaFile> mediaFiles = new ArrayList<>();
    /**
     * Keyed by ActionClick id; a repeated id maps to one entry that the parser keeps adding to.
     */
    private TreeMap<String, BDGhostoverVASTActionClick> extensionActionClicks = new TreeMap<>();


    // Constructor
    BDGhostoverVAST() {
    }

    //------------------------------------------
    // Getters/setters
    //------------------------------------------
    String getClickThrough() {
        return this.clickThrough;
    }

    ArrayList<String> getTags() {
        return this.tags;
    }

    ArrayList<String> getErrors() {
        return this.errors;
    }

    ArrayList<String> getImpressions() {
        return this.impressions;
    }

    TreeMap<String, ArrayList<String>> getTrackingEvents() {
        return this.trackingEvents;
    }

    ArrayList<String> getClickTrackings() {
        return this.clickTrackings;
    }

    ArrayList<BDGhostoverVASTMediaFile> getMediaFiles() {
        return this.mediaFiles;
    }

    TreeMap<String, BDGhostoverVASTActionClick> getExtensionActionClicks() {
        return this.extensionActionClicks;
    }

    //------------------------------------------
    // Mutators
    //------------------------------------------
    void addTag(String tag) {
        this.tags.add(tag);
    }

    void addImpression(String impressionUrl) {
        this.impressions.add(impressionUrl);
    }

    void addClickTracking(String clickTrackingUrl) {
        this.clickTrackings.add(clickTrackingUrl);
    }

    void addError(String error) {
        this.errors.add(error);
    }

    void addMediaFile(BDGhostoverVASTMediaFile mediaFile) {
        this.mediaFiles.add(mediaFile);
    }

    void addExtensionActionClick(String actionId, BDGhostoverVASTActionClick actionClick) {
        this.extensionActionClicks.put(actionId, actionClick);
    }

    /**
     * Creates the list the first time an event type is seen, so URLs of the same type from several
     * Tracking elements collect in order. For example, two start URLs give a list of two.
     */
    void addTrackingEvent(String eventType, String eventTracking) {
        if (!this.trackingEvents.containsKey(eventType))
            this.trackingEvents.put(eventType, new ArrayList<String>());

        this.trackingEvents.get(eventType).add(eventTracking);
    }

    void setClickThrough(String url) {
        this.clickThrough = url;
    }

}
