/*
 * Version classes implement this; getVersionNumber supplies the X-SDK-Version and X-API-Version
 * headers.
 */
package com.wellavan.facade;

import java.io.Serializable;

public interface AppVersion extends Serializable {
    String getVersionNumber();
}
