/*
 * Reports version "2"; subclassing VersionOne keeps it an instance of AppVersion and Sticky.
 */
package com.elrelia.facade;

import com.wellavan.eventbus.Unsubscribe;

@Unsubscribe
public class VersionTwo extends VersionOne {

    private static final long serialVersionUID = -60398666518351568L;

    @Override
    public String getVersionNumber() {
        return "2";
    }
}
