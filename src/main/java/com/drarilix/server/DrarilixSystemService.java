package com.drarilix.server;

import android.content.Context;

import com.android.server.SystemService;

/**
 * Base of the head unit's system services: each names the feature that declares it.
 */
public abstract class DrarilixSystemService extends SystemService {

    public DrarilixSystemService(Context context) {
        super(context);
    }

    public abstract String getFeatureDeclaration();
}
