/*
 * Declares an empty Dagger module, so it binds no activity injectors.
 */
package com.elrelia.di;

import dagger.Module;

@Module
public abstract class ActivityBindingModule {

}
