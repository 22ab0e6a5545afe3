package com.calmenia.comm.exception;

import java.io.IOException;

/**
 * Base class for IO Exceptions which contain specific error codes.
 */
public abstract class TefIOException extends IOException {

    /**
     * One two-digit string per subclass; keep them distinct so callers can tell failures apart.
     */
    public static final String ERROR_CODE_INVALID_LENGTH = "01";
    public static final String ERROR_CODE_START_CHARACTER_MISSING = "02";
    public static final String ERROR_CODE_END_CHARACTER_MISSING = "03";
    public static final String ERROR_CODE_INVALID_LRC = "04";

    private static final long serialVersionUID = 7125316396218519777L;

    /**
     * Set only by the constructor; there is no setter, so it stays fixed.
     */
    private String errorCode;

    public TefIOException(String pMessage, String pErrorCode) {
        super(pMessage);
        errorCode = pErrorCode;
    }

    /**
     * Get the error code of this exception
     * 
     * @return the error code
     */
    public String getErrorCode() {
        return errorCode;
    }
}
