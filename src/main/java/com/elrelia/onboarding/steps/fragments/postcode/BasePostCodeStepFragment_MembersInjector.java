/*
 * Dagger members injector that sets the fragment's globalIdlingCounter field from a provider,
 * asking the provider for a value on every injectMembers call.
 */
package com.elrelia.onboarding.steps.fragments.postcode;

import com.wellavan.utils.GlobalIdlingCounter;
import com.elrelia.onboarding.steps.views.postcode.PostCodeLayout;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BasePostCodeStepFragment_MembersInjector<V extends PostCodeLayout> implements MembersInjector<BasePostCodeStepFragment<V>> {
    private final Provider<GlobalIdlingCounter> globalIdlingCounterProvider;

    public BasePostCodeStepFragment_MembersInjector(Provider<GlobalIdlingCounter> globalIdlingCounterProvider) {
        this.globalIdlingCounterProvider = globalIdlingCounterProvider;
    }

    public static <V extends PostCodeLayout>MembersInjector<BasePostCodeStepFragment<V>> create(Provider<GlobalIdlingCounter> globalIdlingCounterProvider) {
        return new BasePostCodeStepFragment_MembersInjector<V>(globalIdlingCounterProvider);
    }

    @Override
    public void injectMembers(BasePostCodeStepFragment<V> instance) {
        injectGlobalIdlingCounter(instance, globalIdlingCounterProvider.get());
    }

    /**
     * Writes the package-private field directly, so this class must live in the same package as
     * the fragment.
     */
    public static <V extends PostCodeLayout>void injectGlobalIdlingCounter(BasePostCodeStepFragment<V> instance, GlobalIdlingCounter globalIdlingCounter) {
        instance.globalIdlingCounter = globalIdlingCounter;
    }
}
