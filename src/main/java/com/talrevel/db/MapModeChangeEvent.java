package com.talrevel.db;

/**
 * Carries the new mode string. mode is package-private, so readers must be in com.talrevel.db.
 */
public class MapModeChangeEvent {
    String mode;
    public MapModeChangeEvent(String mode){
        this.mode = mode;
    }
}
