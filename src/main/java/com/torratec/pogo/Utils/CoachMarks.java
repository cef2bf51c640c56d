/*
 * Declares an empty class with no fields or methods.
 */
package com.torratec.pogo.Utils;

public class CoachMarks {
}
