/*
 * Marks EventBus handler methods; runtime retention lets the bus find them, keyed by first
 * parameter type.
 */
package com.wellavan.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface Subscribe {
}
