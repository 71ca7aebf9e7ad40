/*
 * Reports version "6"; subclassing VersionFive keeps it an instance of every earlier version
 * class.
 */
package com.elrelia.facade;

import com.wellavan.eventbus.Unsubscribe;

@Unsubscribe
public class VersionSix extends VersionFive {

    private static final long serialVersionUID = -1602528729620673043L;

    @Override
    public String getVersionNumber() {
        return "6";
    }
}
