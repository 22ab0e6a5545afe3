/*
 * Signals an LRC mismatch, carrying the fixed error code "04".
 */
package com.calmenia.comm.exception;

public class InvalidLrcException extends TefIOException {

    private static final long serialVersionUID = -1215111645763662419L;

    /**
     * The message names pRealLrc as the value that pActualLrc must equal.
     */
    public InvalidLrcException(int pActualLrc, int pRealLrc) {
        super("Invalid Lrc " + pActualLrc + " must be " + pRealLrc, ERROR_CODE_INVALID_LRC);
    }
}
