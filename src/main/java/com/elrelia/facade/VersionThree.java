/*
 * Reports version "3"; subclassing VersionTwo keeps it an instance of every earlier version class.
 */
package com.elrelia.facade;

import com.wellavan.eventbus.Unsubscribe;

@Unsubscribe
public class VersionThree extends VersionTwo {

    private static final long serialVersionUID = -8767159189619230646L;

    @Override
    public String getVersionNumber() {
        return "3";
    }
}
