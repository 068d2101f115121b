/*
 * Runtime field annotation naming the JSON key for a model field; the key defaults to empty.
 */
package com.mt.app.spaces.base.Model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface ModelField {
    String json() default "";
}
