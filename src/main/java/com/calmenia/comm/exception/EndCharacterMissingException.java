/*
 * Signals a frame whose end character is absent, carrying the fixed error code "03".
 */
package com.calmenia.comm.exception;

public class EndCharacterMissingException extends TefIOException {

    private static final long serialVersionUID = -5540935853038998778L;

    public EndCharacterMissingException() {
        super("End character missing", ERROR_CODE_END_CHARACTER_MISSING);
    }
}
