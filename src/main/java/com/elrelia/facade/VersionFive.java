/*
 * Reports version "5"; subclassing VersionFour keeps it an instance of every earlier version
 * class.
 */
package com.elrelia.facade;

import com.wellavan.eventbus.Unsubscribe;

@Unsubscribe
public class VersionFive extends VersionFour {

    private static final long serialVersionUID = -5493266130816092035L;

    @Override
    public String getVersionNumber() {
        return "5";
    }
}
