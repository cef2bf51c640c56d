// Stand-in for Google Play services common: ConnectionResult, the outcome of connecting to Play services.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
