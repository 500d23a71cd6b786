/*
 * Immutable pair of an int error code and a message, handed to ad listeners on failure. toString
 * renders it as ADError{code,msg}.
 */
package com.calvoria.ij.h;

/**
 * 广告错误：错误码 + 错误信息
 */
public class ADError {
    private int errorCode;
    private String errorMsg;

    public ADError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "ADError{" + errorCode + "," + errorMsg + "}";
    }
}
