// Stand-in for Google Play services places: AutocompleteFilter, a restriction on suggestions (the code passes none).
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private AutocompleteFilter() {}
}
