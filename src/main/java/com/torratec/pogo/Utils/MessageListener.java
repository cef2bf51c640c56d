/*
 * Declares a callback that receives a single message string.
 */
package com.torratec.pogo.Utils;

public interface MessageListener {
    public void message(String message);
}
