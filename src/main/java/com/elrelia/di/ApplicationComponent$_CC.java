/*
 * Forwards an untyped inject call to the component's typed inject by casting the argument to
 * ElreliaApplication.
 */
package com.elrelia.di;

import com.elrelia.ElreliaApplication;

public final class ApplicationComponent$_CC {
  public static void $default$inject(ApplicationComponent _this, Object app) {
    _this.inject((ElreliaApplication) app);
  }
}
