/*
 * Declares a contract for returning input text in formatted and unformatted forms.
 */
package com.torratec.pogo.Utils;

public interface FormatText {
    String getFormattedInput();
    String getUnformattedInput();
}
