/*
 * Unchecked exception carrying only a message, so throwers need not declare it.
 */
package com.garsalix.exception;

/**
 * 密码错误
 */
public class KGErrorPwdException extends RuntimeException {

    private static final long serialVersionUID = -3987480831307473763L;

    public KGErrorPwdException(String message) {
        super(message);
    }
}
