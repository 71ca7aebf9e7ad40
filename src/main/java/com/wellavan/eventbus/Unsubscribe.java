/*
 * Marks a class with no handlers: EventBus skips scanning it outside debug mode and does not warn
 * about it.
 */
package com.wellavan.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE, ElementType.TYPE_USE})
public @interface Unsubscribe {
}
