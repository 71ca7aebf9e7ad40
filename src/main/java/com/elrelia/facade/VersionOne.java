/*
 * Root of the version chain: implements AppVersion and the Sticky marker, which every later
 * version inherits through subclassing, and reports "1".
 */
package com.elrelia.facade;

import com.wellavan.eventbus.Sticky;
import com.wellavan.eventbus.Unsubscribe;
import com.wellavan.facade.AppVersion;

@Unsubscribe
public class VersionOne implements AppVersion, Sticky {

    private static final long serialVersionUID = 521879525037384578L;

    @Override
    public String getVersionNumber() {
        return "1";
    }

}
