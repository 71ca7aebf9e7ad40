/*
 * Event with no fields that only implements the event-bus Sticky marker.
 */
package com.elrelia.event;

import com.wellavan.eventbus.Sticky;

public class OnBoardingCompleteEvent implements Sticky {}
