package com.taldavo.android.member.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the uri type that launched the app (0 none, 1 engagement, 2 inbox) and its parameters.
 */
public class UriType {

    private int launchedURI;
    private Map<String, Object> params = new HashMap<String, Object>();

    public UriType( int launchedURI ) {
        this.launchedURI = launchedURI;
    }

    public int getLaunchedURI() {
        return launchedURI;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Forgets the launch, so it is handled only once.
     */
    public void resetAppLaunch() {
        launchedURI = 0;
        params.clear();
    }
}
