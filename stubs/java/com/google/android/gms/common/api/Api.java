// Stand-in for Google Play services common: Api, a named service a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}
