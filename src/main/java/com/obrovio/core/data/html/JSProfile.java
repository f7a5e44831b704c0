package com.obrovio.core.data.html;

/**
 * Profile the web pages read from Data/lib/profile.js ("var profile = {...};"), written and read
 * with Gson by FilesManager. loadProfile takes the first brace-delimited block, so values must not
 * contain '{' or '}'.
 */
public class JSProfile {
    String costumerName;
    String[] appsCostumer;
    String locale;
    String layout;
    String container;
    String currentApp;
    int platform;

    public JSProfile(String costumerName, String[] appsCostumer, String locale, String layout, String container, String currentApp, int platform) {
        this.costumerName = costumerName;
        this.appsCostumer = appsCostumer;
        this.locale = locale;
        this.layout = layout;
        this.container = container;
        this.currentApp = currentApp;
        this.platform = platform;
    }

    public void setCostumerName(String costumerName) {
        this.costumerName = costumerName;
    }

    public String[] getAppsCostumer() {
        return appsCostumer;
    }

    public void setAppsCostumer(String[] appsCostumer) {
        this.appsCostumer = appsCostumer;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setCurrentApp(String currentApp) {
        this.currentApp = currentApp;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }
}
