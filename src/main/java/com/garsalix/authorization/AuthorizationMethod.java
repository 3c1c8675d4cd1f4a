/*
 * Runtime method marker read by the cglib interceptor; authEx chooses a throwing license check or
 * a silent per-method permission check.
 */
package com.garsalix.authorization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注需要授权的类方法
 */
@Target(ElementType.METHOD) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface AuthorizationMethod {
    boolean authEx() default true;
}
