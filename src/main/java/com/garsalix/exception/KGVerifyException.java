/*
 * Unchecked exception carrying only a message; methods throwing it need no throws clause.
 */
package com.garsalix.exception;

/**
 * 校验异常
 */
public class KGVerifyException extends RuntimeException {
    private static final long serialVersionUID = -8618726794652154723L;
    public KGVerifyException(String message) {
        super(message);
    }
}
