package com.core.ssvapp;

import android.app.Application;

import com.core.ssvapp.di.AppComponent;
import com.core.ssvapp.di.AppModule;
import com.core.ssvapp.di.DaggerAppComponent;
import com.squareup.picasso.Picasso;

public class ApplicationImpl extends Application {
    private AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        appComponent = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
        // Picasso's own content provider normally sets its context. Setting the singleton here does
        // not depend on it; a process that creates its Application again keeps the first one.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
            // The singleton exists already in this process.
        }
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }
}
