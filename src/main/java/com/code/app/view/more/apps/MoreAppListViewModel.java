/*
 * Publishes the app list of SelectorConfig's AppConfig through getReset; reload just repeats
 * fetch.
 */
package com.code.app.view.more.apps;

import base.BaseViewModel;

import com.code.domain.app.model.App;
import com.code.domain.app.model.AppConfig;

import app.premium.SelectorConfig;

import java.util.ArrayList;

public final class MoreAppListViewModel extends BaseViewModel {
    @Override
    public void fetch() {
        AppConfig config = SelectorConfig.getAppConfig();
        ArrayList<App> apps = SelectorConfig.getAppConfig().getApps();
        // A null list leaves the published value as it was.
        if (apps != null) {
            getReset().setValue(apps);
        }
    }

    @Override
    public void reload() {
        fetch();
    }
}
