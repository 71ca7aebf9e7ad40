/*
 * Reports version "4"; subclassing VersionThree keeps it an instance of every earlier version
 * class.
 */
package com.elrelia.facade;

import com.wellavan.eventbus.Unsubscribe;

@Unsubscribe
public class VersionFour extends VersionThree {

    private static final long serialVersionUID = 1268475041243831255L;

    @Override
    public String getVersionNumber() {
        return "4";
    }
}
