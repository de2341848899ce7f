/*
 * HeimdallMethodAuthorizationHandler reads this annotation and adds its value to the names the
 * user must hold, in the same set as roles.
 */
package com.lorveno.heimdall.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The current user must hold this permission
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresPermission {

    String value();
}
