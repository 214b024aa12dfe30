package com.lorvilio.whistlenote;

/**
 * Note Exception for any string containing notes whose format is not correct.
 */
public class NoteFormatException extends Exception
{
    /**
     * Thrown by the Note string constructor for any parse failure.
     */
    public NoteFormatException(String text) {
        super(text);
    }
}
