/*
 * Event with no data; its type alone identifies it to subscribers.
 */
package com.wellavan.event;

public class ShakeEvent {
}
