/*
 * Builds Bundle2 objects from four injected providers. The providers are stored once at
 * construction. Each get call resolves the second, third and fourth providers to values. The first
 * provider is passed through unresolved, so Bundle2 receives a DeferredComponent provider rather
 * than an instance.
 */
package app.factory2;

import core.CoreComponent;
import core.DeferredComponent;
import core.SupportComponent;

import feature.FeatureComponent;

import dependency.InstanceFactory;

import inject.ValueProvider;

public final class DFactory implements InstanceFactory<Bundle2> {
    /**
     * Never has its get called in this class; every Bundle2 built here receives this same provider
     * object.
     */
    private final ValueProvider<DeferredComponent> firstProvider;

    private final ValueProvider<FeatureComponent> secondProvider;

    private final ValueProvider<CoreComponent> thirdProvider;

    private final ValueProvider<SupportComponent> fourthProvider;

    public DFactory(ValueProvider<DeferredComponent> firstProvider, ValueProvider<FeatureComponent> secondProvider,
            ValueProvider<CoreComponent> thirdProvider, ValueProvider<SupportComponent> fourthProvider) {
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
        this.thirdProvider = thirdProvider;
        this.fourthProvider = fourthProvider;
    }

    /**
     * Static equivalent of the constructor; no provider is called until get runs.
     */
    public static DFactory create(ValueProvider<DeferredComponent> firstProvider,
            ValueProvider<FeatureComponent> secondProvider, ValueProvider<CoreComponent> thirdProvider,
            ValueProvider<SupportComponent> fourthProvider) {
        return new DFactory(firstProvider, secondProvider, thirdProvider,
            fourthProvider);
    }

    // The first dependency is handed over as its provider, not resolved here.
    public static Bundle2 createInstance(ValueProvider<DeferredComponent> firstProvider,
            FeatureComponent secondValue, CoreComponent thirdValue, SupportComponent fourthValue) {
        return new Bundle2(firstProvider, secondValue, thirdValue,
            fourthValue);
    }

    @Override
    public Bundle2 get() {
        // Java evaluates arguments left to right, so the second, third and fourth providers are
        // queried in that order. They are queried again on every call, so instance sharing depends
        // on those providers.
        return createInstance(firstProvider , secondProvider.get() , thirdProvider.get() , fourthProvider.get() );
    }
}
