/*
 * Declares a single method through which a fragment supplies its title.
 */
package com.torratec.pogo.views;

public interface FragmentInterface {
    String getTitle();
}
