package com.fenveto;

/**
 * Sdks initialization callback interface
 */
public interface InitSdksListener {
    /**
     * Constant value holder representing successful initialization of all supported ads sdk
     */
    int SDK_INITIALIZATION_COMPLETED_SUCCESSFUL = 300;
    /**
     * Constant value holder representing initialization of supported ads sdk's with errors
     */
    int SDK_INITIALIZATION_COMPLETED_WITH_ERRORS = 301;

    /**
     * Sdk initialization result callback
     *
     * @param code Holds resultcode's, currently only two types exist: SDK_INITIALIZATION_COMPLETED_SUCCESSFUL and SDK_INITIALIZATION_COMPLETED_WITH_ERRORS
     */
    void onInitResult(int code);

    /**
     * Error callback initiated if error occurs just in the beginning
     * @param error human readable error message
     */
    void onError(String error);
}
