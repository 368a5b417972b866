// Stand-in for AWS Cognito's CognitoCachingCredentialsProvider: keeps its arguments; fetches no credentials (no network).
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final Context contexto;
    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.contexto = context;
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
