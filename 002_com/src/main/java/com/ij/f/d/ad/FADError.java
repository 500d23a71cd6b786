/*
 * Immutable pair of an ad error code and its message. toString renders it as, for example,
 * FADError{3,timeout}.
 */
package com.ij.f.d.ad;

/**
 * FAD 广告错误：错误码 + 错误信息
 */
public class FADError {
    private int errorCode;
    private String errorMsg;

    public FADError(int errorCode, String errorMsg) {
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
        return "FADError{" + errorCode + "," + errorMsg + "}";
    }
}
