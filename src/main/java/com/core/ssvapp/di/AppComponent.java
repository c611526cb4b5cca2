/*
 * Dagger graph built from AppModule, used here only to inject PlayBackService.
 */
package com.core.ssvapp.di;

import com.valbetec.stream.music.service.PlayBackService;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {
    void inject(PlayBackService service);
}
