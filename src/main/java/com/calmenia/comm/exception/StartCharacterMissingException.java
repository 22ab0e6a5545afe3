/*
 * Signals a frame that lacks its start character, carrying the fixed error code "02".
 */
package com.calmenia.comm.exception;

public class StartCharacterMissingException extends TefIOException {

    private static final long serialVersionUID = -4258523364311948867L;

    public StartCharacterMissingException() {
        super("Start character missing", ERROR_CODE_START_CHARACTER_MISSING);
    }
}
