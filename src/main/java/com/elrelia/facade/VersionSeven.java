/*
 * Reports version "7"; subclassing VersionSix keeps it an instance of every earlier version class.
 */
package com.elrelia.facade;

import com.wellavan.eventbus.Unsubscribe;

@Unsubscribe
public class VersionSeven extends VersionSix {

    private static final long serialVersionUID = -7557110810727674443L;

    @Override
    public String getVersionNumber() {
        return "7";
    }
}
