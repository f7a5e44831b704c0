/*
 * Holds the application's configuration as one value object. It covers the storage directory and
 * encryption, orientation, app and push identifiers, entity name lists, date-time offset flags, UI
 * and WebView versions, default language, sync options, and two nested groups for fleet settings
 * and connection parameters. The constructor sets every field at once. Each field then has a plain
 * getter and setter with no checks or derived values, so whatever the caller passes is what later
 * readers see.
 */
package com.obrovio.core.globals;

import com.obrovio.data.services.sgf.DevConfig;

public class AppSettings {

  String directoryName;
  boolean dbEncrypted;

  int orientation;
  String appCode;
  String pushSenderId;
  /**
   * The entity name arrays are kept by reference and may be null if built that way; nothing here
   * checks or copies them.
   */
  String[] nonDeleteEntities;

  String defaultClient;

  boolean useDatetimeOffset;
  boolean useDatetimeOffsetGet;

  int uiVersion;

  long defaultLanguageId;

  boolean withAntiFilter;

  Fleet fleet;

  ConnectionParams connectionParams;

  boolean camScanner;

  boolean inDataDir;
  
  /**
   * The numeric settings are primitives, so they are never null and keep exactly the value passed
   * in; no range is enforced.
   */
  int minWebViewVersion;

  boolean sendEmptyData;

  boolean backgroundSync;

  boolean sso;

  boolean smartSync;

  String[] ignoreOpIdEntities;

  boolean hover;

  /**
   * Takes every setting by position. Many neighbouring parameters share a type, such as runs of
   * booleans and String arrays, so the compiler cannot catch two swapped arguments of the same
   * type.
   */
  public AppSettings(
          String directoryName,
          boolean dbEncrypted,
          int orientation,
          String appCode,
          String pushSenderId,
          String[] nonDeleteEntities,
          String defaultClient,
          boolean useDatetimeOffset,
          boolean useDatetimeOffsetGet,
          int uiVersion,
          long defaultLanguageId,
          boolean withAntiFilter,
          Fleet fleet,
          ConnectionParams connectionParams,
          boolean camScanner,
          boolean inDataDir,
          int minWebViewVersion,
          boolean sendEmptyData,
          boolean backgroundSync,
          boolean sso,
          boolean smartSync,
          String[] ignoreOpIdEntities,
          boolean hover
  ) {

    this.directoryName = directoryName;
    this.dbEncrypted = dbEncrypted;
    this.orientation = orientation;
    this.appCode = appCode;
    this.pushSenderId = pushSenderId;
    this.nonDeleteEntities = nonDeleteEntities;
    this.defaultClient = defaultClient;
    this.useDatetimeOffset = useDatetimeOffset;
    this.useDatetimeOffsetGet = useDatetimeOffsetGet;
    this.uiVersion = uiVersion;
    this.defaultLanguageId = defaultLanguageId;
    this.withAntiFilter = withAntiFilter;
    // fleet and connectionParams are stored as given, possibly null, and getFleet and
    // getConnectionParams return those same objects.
    this.fleet = fleet;
    this.connectionParams = connectionParams;

    this.camScanner = camScanner;
    this.inDataDir = inDataDir;
    this.minWebViewVersion = minWebViewVersion;
    this.sendEmptyData = sendEmptyData;
    this.backgroundSync = backgroundSync;
    this.sso = sso;
    this.smartSync = smartSync;
    this.ignoreOpIdEntities = ignoreOpIdEntities;
    this.hover = hover;
  }

  public String getDirectoryName() {
    return directoryName;
  }

  public void setDirectoryName(String directoryName) {
    this.directoryName = directoryName;
  }

  public boolean isDbEncrypted() {
    return dbEncrypted;
  }

  public void setDbEncrypted(boolean dbEncrypted) {
    this.dbEncrypted = dbEncrypted;
  }

  public int getOrientation() {
    return orientation;
  }

  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }

  public String getAppCode() {
    return appCode;
  }

  public void setAppCode(String appCode) {
    this.appCode = appCode;
  }

  public String getPushSenderId() {
    return pushSenderId;
  }

  public void setPushSenderId(String pushSenderId) {
    this.pushSenderId = pushSenderId;
  }

  /**
   * Returns the stored array itself, so writes into it change the settings for every other reader.
   */
  public String[] getNonDeleteEntities() {
    return nonDeleteEntities;
  }

  public void setNonDeleteEntities(String[] nonDeleteEntities) {
    this.nonDeleteEntities = nonDeleteEntities;
  }

  public String getDefaultClient() {
    return defaultClient;
  }

  public void setDefaultClient(String defaultClient) {
    this.defaultClient = defaultClient;
  }

  public boolean isUseDatetimeOffset() {
    return useDatetimeOffset;
  }

  public void setUseDatetimeOffset(boolean useDatetimeOffset) {
    this.useDatetimeOffset = useDatetimeOffset;
  }

  public boolean isUseDatetimeOffsetGet() {
    return useDatetimeOffsetGet;
  }

  public void setUseDatetimeOffsetGet(boolean useDatetimeOffsetGet) {
    this.useDatetimeOffsetGet = useDatetimeOffsetGet;
  }

  public int getUiVersion() {
    return uiVersion;
  }

  public void setUiVersion(int uiVersion) {
    this.uiVersion = uiVersion;
  }

  public long getDefaultLanguageId() {
    return defaultLanguageId;
  }

  public void setDefaultLanguageId(long defaultLanguageId) {
    this.defaultLanguageId = defaultLanguageId;
  }

  public boolean isWithAntiFilter() {
    return withAntiFilter;
  }

  public void setWithAntiFilter(boolean withAntiFilter) {
    this.withAntiFilter = withAntiFilter;
  }

  public Fleet getFleet() {
    return fleet;
  }

  public void setFleet(Fleet fleet) {
    this.fleet = fleet;
  }

  public ConnectionParams getConnectionParams() {
    return connectionParams;
  }

  public void setConnectionParams(ConnectionParams connectionParams) {
    this.connectionParams = connectionParams;
  }

  public boolean isCamScanner() {
    return camScanner;
  }

  public void setCamScanner(boolean camScanner) {
    this.camScanner = camScanner;
  }

  public boolean isInDataDir() {
    return inDataDir;
  }

  public void setInDataDir(boolean inDataDir) {
    this.inDataDir = inDataDir;
  }

  public int getMinWebViewVersion() {
    return minWebViewVersion;
  }

  public void setMinWebViewVersion(int minWebViewVersion) {
    this.minWebViewVersion = minWebViewVersion;
  }
  
  public boolean isSendEmptyData() {
    return sendEmptyData;
  }

  public void setSendEmptyData(boolean sendEmptyData) {
    this.sendEmptyData = sendEmptyData;
  }

  public boolean isBackgroundSync() {
    return backgroundSync;
  }

  public void setBackgroundSync(boolean backgroundSync) {
    this.backgroundSync = backgroundSync;
  }

  public boolean isSso() {
    return sso;
  }

  public void setSso(boolean sso) {
    this.sso = sso;
  }

  public boolean isSmartSync() {
    return smartSync;
  }

  public void setSmartSync(boolean smartSync) {
    this.smartSync = smartSync;
  }

  public String[] getIgnoreOpIdEntities() {
    return ignoreOpIdEntities;
  }

  public void setIgnoreOpIdEntities(String[] ignoreOpIdEntities) {
    this.ignoreOpIdEntities = ignoreOpIdEntities;
  }

  public boolean isHover() {
    return hover;
  }

  public void setHover(boolean hover) {
    this.hover = hover;
  }

  /**
   * Fleet and ConnectionParams are non-static inner classes, so creating one in code needs an
   * enclosing AppSettings instance, as in settings.new Fleet(...).
   */
  public class Fleet {
    /**
     * The only constructor assigns mode, so this None initializer is always replaced by the
     * argument, null included.
     */
    private DevConfig.DevConfigMode mode = DevConfig.DevConfigMode.None;
    /**
     * Fleet exposes getters only, so its mode and counts are fixed once it is built.
     */
    private int trace;
    private int send;

    public Fleet(DevConfig.DevConfigMode mode, int trace, int send) {
      this.mode = mode;
      this.trace = trace;
      this.send = send;
    }

    public DevConfig.DevConfigMode getMode() {
      return mode;
    }

    public int getTrace() {
      return trace;
    }

    public int getSend() {
      return send;
    }
  }

  /**
   * Has no constructor or setters. Its values are the defaults below unless same-package code, or
   * a reader that uses reflection, writes the package-private fields.
   */
  public class ConnectionParams {
    /**
     * Both timeouts default to 60 * 1000 = 60000.
     */
    int connectionTimeout = 60*1000;
    int readTimeout = 60*1000;

    boolean trustAllCerts = false;

    public int getConnectionTimeout() {
      return connectionTimeout;
    }

    public int getReadTimeout() {
      return readTimeout;
    }

    public boolean isTrustAllCerts() {
      return trustAllCerts;
    }
  }
}
