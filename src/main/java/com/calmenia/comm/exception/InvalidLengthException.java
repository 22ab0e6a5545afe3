/*
 * Signals a frame of invalid length, carrying the fixed error code "01".
 */
package com.calmenia.comm.exception;

public class InvalidLengthException extends TefIOException {

    private static final long serialVersionUID = -1552495792571488476L;

    public InvalidLengthException() {
        super("Invalid lenght", ERROR_CODE_INVALID_LENGTH);
    }
}
