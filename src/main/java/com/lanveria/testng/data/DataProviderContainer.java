package com.lanveria.testng.data;

import com.lanveria.data.ToteDataProvider;

public abstract class DataProviderContainer {

    ToteDataProvider provider;

    /**
     * init runs from this constructor before subclass field initializers, so it should call set
     * rather than rely on subclass fields.
     */
    public DataProviderContainer() {
        init();
    }

    /**
     * This method must be implemented to set the provider to the data provider
     * to be used.
     */
    protected abstract void init();
    public ToteDataProvider get() {
        return provider;
    }

    public void set(ToteDataProvider provider) {
        this.provider = provider;
    }
}
