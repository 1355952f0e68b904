// Stand-in for the VELVATRA ad SDK: a load or display error.
package com.velvatra.core.api;

import java.util.Collections;
import java.util.Map;

public class MCError {
    private final int code;
    private final String message;

    public MCError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** No mediated network runs here, so no adapter reports an error of its own. */
    public Map<String, MCAdapterError> getAdapterErrorMap() {
        return Collections.emptyMap();
    }

    @Override
    public String toString() {
        return "MCError{code=" + code + ", message=" + message + "}";
    }
}
