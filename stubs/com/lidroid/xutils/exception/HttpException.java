// Stand-in for the xUtils 2 library (com.lidroid.xutils): the error a failed request reports. Not the original library.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
