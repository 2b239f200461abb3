package com.branerix.component.client;

/**
 * Provides the information that is required to get a map to display for a Business View
 * A Business View's Geo Map will implement this in order to support End User Personalization
 * of its map
 */
public interface HasGeoMapConfig {

    public enum GeoMapType {
        BINGMAPS,
        GOOGLEMAPS,
        OPENSTREETMAP,
    }
    
    /** Indicates what type of map is being configured. */
    public GeoMapType getMapType();
    
    /** Unique key for the map. */
    public String getMapKey();
}
