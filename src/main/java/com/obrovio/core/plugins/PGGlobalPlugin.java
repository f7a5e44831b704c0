/*
 * Bridges the JavaScript pages in the Cordova WebView to native code: execute maps each action
 * name to a handler that runs on Cordova's thread pool and answers through a CallbackContext.
 * Navigation handlers load local HTML files and keep Global._PagesStack in step. Data handlers
 * take a screen serialized as JSON and copy values between its fields and Global._Entity, its
 * children in Global._EntityWork and the schema's master tables, as the application's DataBinding
 * directs, then save through DatabaseManager. File picking spans calls: getFile opens a picker or
 * a permission prompt, and onActivityResult or onRequestPermissionResult later answers the
 * callbackContext field that the latest execute stored.
 */
package com.obrovio.core.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.obrovio.core.BuildConfig;
import com.obrovio.core.cordova.ITokenInyector;
import com.obrovio.core.cordova.MySystemWebViewClient;
import com.obrovio.core.cordova.PayloadRecorder;
import com.obrovio.core.data.html.ActionBindingScreenDefinition;
import com.obrovio.core.data.html.BaseField;
import com.obrovio.core.data.html.CheckField;
import com.obrovio.core.data.html.ComboField;
import com.obrovio.core.data.html.DatePickerField;
import com.obrovio.core.data.html.DateTimePickerField;
import com.obrovio.core.data.html.Html;
import com.obrovio.core.data.html.ImageField;
import com.obrovio.core.data.html.LabelField;
import com.obrovio.core.data.html.ListField;
import com.obrovio.core.data.html.ListFilterField;
import com.obrovio.core.data.html.PasswordField;
import com.obrovio.core.data.html.ScreenDefinition;
import com.obrovio.core.data.html.TextAreaField;
import com.obrovio.core.data.html.TextField;
import com.obrovio.core.data.html.TimePickerField;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.globals.SystemVariables;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.ScreenDataManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.SystemTimeManager;
import com.obrovio.core.plugins.global.BrowserActivity;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.services.applications.ActionControl;
import com.obrovio.data.services.applications.ActionEvent;
import com.obrovio.data.services.applications.ActionMethod;
import com.obrovio.data.services.applications.ActionScreen;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.applications.DataBinding;
import com.obrovio.data.services.applications.DataBindingControl;
import com.obrovio.data.services.applications.DataBindingField;
import com.obrovio.data.services.applications.DataBindingScreen;
import com.obrovio.data.services.applications.LayoutDefinition;
import com.obrovio.data.services.applications.LayoutScreen;
import com.obrovio.data.services.applications.RelationSchema;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.utils.Base64Util;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.NameValuePair;
import com.obrovio.utils.Regex;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.SoapException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only file-picking state lives in fields of this class; screen, entity, session and page-stack
 * data live in Global, and the handlers read and write it from Cordova pool threads.
 */
public class PGGlobalPlugin extends BasePlugin {
    /**
     * Orientation names a screen definition may carry. setOrientation maps them to ActivityInfo
     * constants, and ALL, null or any other text falls back to the user's orientation.
     */
    static final String PORTRAIT = "portrait";
    static final String PORTRAIT_UPSIDEDOWN = "portraitUpsideDown";
    static final String LANDSCAPE = "landscape";
    static final String LANDSCAPE_LEFT = "landscapeLeft";
    static final String LANDSCAPE_RIGHT = "landscapeRight";
    static final String ALL = "all";
    /**
     * Records which flow asked for a permission. Coming back from the app settings screen resumes
     * getFile only when getFile was the flow that asked.
     */
    private int mCurrentPermissionRequestCode = 0;
    /**
     * The GetFile request held while the storage permission prompt is open. The permission
     * callback or the settings callback uses it to start the picker with the same extensions and
     * selection mode.
     */
    private FileRequest mFileRequest;
    /**
     * Set by getFile for each new picker and read by sendFileResponse. True answers with a JSON
     * array of files; false answers with only the first file as a single object.
     */
    private boolean mIsFileMultiSelection = false;
    /**
     * Activity request code that onActivityResult checks for the return from the app settings
     * screen. It has the same value as the permission request code below, and that branch also
     * checks mCurrentPermissionRequestCode.
     */
    private static final int CODE_REQUEST_APPLICATION_SETTINGS = 1000;
    private static final int CODE_PERMISSION_GET_FILE = 1000;
    /**
     * Request code of the in-app file browser used before Android R. Its result carries a
     * serializable list of files under the extra "files".
     */
    static final int GET_FILE_CODE = 3000;
    /**
     * Request code of the system document picker used from Android R on. Its result holds content
     * URIs, which are copied to temporary files before the answer.
     */
    static final int OPEN_DOCUMENT_CODE = 3001;

    static ArrayList<String> m_ImagesToDelete;
    /**
     * Primary-key column name. List items keep their row key under it, list selections are matched
     * against it, and loadMainEntity builds its reload filter on it.
     */
    static final String PK = "$PK";

    public PGGlobalPlugin() {
        super();
    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored before dispatch because onActivityResult and onRequestPermissionResult answer
        // whatever callback this field holds. An action called while a picker is open replaces the
        // callback that the picker will answer.
        this.callbackContext = callbackContext;
        Log.d("Plugin", action);

        // Each known action returns true at once while its work usually goes on in the thread
        // pool, so the real answer arrives later through the callback. An unknown action falls
        // through to false, which Cordova reports as an invalid action.
        try {
            if (action.equals("GoTo")) {
                goTo(action, args, callbackContext);
                return true;
            } else if (action.equals("GoBack")) {
                goBack(action, args, callbackContext);
                return true;
            } else if (action.equals("GoToLogin")) {
                goToLogin(action, args, callbackContext);
                return true;
            } else if (action.equals("GoToAppList")) {
                goToAppList(action, args, callbackContext);
                return true;
            } else if (action.equals("GoToApp")) {
                goToApp(action, args, callbackContext);
                return true;
            } else if (action.equals("PageLoaded")) {
                pageLoaded(action, args, callbackContext);
                return true;
            } else if (action.equals("SetData_")) {
                setData(action, args, callbackContext);
                return true;
            } else if (action.equals("SaveData")) {
                saveData(action, args, callbackContext);
                return true;
            } else if (action.equals("SelectionChange")) {
                selectionChange(action, args, callbackContext);
                return true;
            } else if (action.equals("LoadFields_")) {
                loadFields(action, args, callbackContext);
                return true;
            } else if (action.equals("GetPendingData")) {
                getPendingData(action, args, callbackContext);
                return true;
            } else if (action.equals("StartLocation")) {
                callbackContext.success();
                return true;
            } else if (action.equals("StopLocation")) {
                callbackContext.success();
                return true;
            } else if (action.equals("LoadEntity")) {
                loadEntity(action, args, callbackContext);
                return true;
            } else if (action.equals("Exit")) {
                // Unlike most actions, this one runs on the calling thread and succeeds right
                // after exit() returns.
                exit();
                callbackContext.success();
                return true;
            } else if (action.equals("CleanData")) {
                cleanData(action, args, callbackContext);
                return true;
            } else if (action.equals("OpenPDF") || action.equals("OpenFile")) {
                openFile(action, args, callbackContext);
                return true;
            } else if (action.equals("SetSessionValue") || action.equals("SetSessionObject")) {
                setSessionValue(action, args, callbackContext);
                return true;
            } else if (action.equals("GetSessionValue") || action.equals("GetSessionObject")) {
                getSessionValue(action, args, callbackContext);
                return true;
            } else if (action.equals("GetDataEntity")) {
                getDataEntity(action, args, callbackContext);
                return true;
            } else if (action.equals("MoveFile")) {
                moveFile(action, args, callbackContext);
                return true;
            } else if (action.equals("GetLocaleStrings")) {
                getLocaleStrings(action, args, callbackContext);
                return true;
            } else if (action.equals("LaunchApp")) {
                launchApp(action, args, callbackContext);
                return true;
            } else if (action.equals("LaunchAction")) {
                launchAction(action, args, callbackContext);
                return true;
            } else if (action.equals("GetDeviceInfo")) {
                getDeviceInfo(action, args, callbackContext);
                return true;
            } else if (action.equals("OpenResource")) {
                openResource(action, args, callbackContext);
                return true;
            } else if (action.equals("GetResource")) {
                getResource(action, args, callbackContext);
                return true;
            } else if (action.equals("GetFile")) {
                getFile(action, args, callbackContext);
                return true;
            } else if (action.equals("WriteLog")) {
                writeLog(action, args, callbackContext);
                return true;
            } else if (action.equals("GetNfcInfo")) {
                getNfcInfo(action, args, callbackContext);
                return true;
            } else if (action.equals("GetSystemUtcDate")) {
                getSystemUtcDate(action, args, callbackContext);
                return true;
            } else if (action.equals("GetFileFromBase64")) {
                getFileFromBase64(action, args, callbackContext);
                return true;
            } else if (action.equals("GetBase64FromFile")) {
                getBase64FromFile(action, args, callbackContext);
                return true;
            } else if (action.equals("SendLogFiles")) {
                sendLogFiles(action, args, callbackContext);
                return true;
            } else if (action.equals("InyectToken")) {
                inyectToken(action, args, callbackContext);
                return true;
            }

        } catch (Exception e) {
            // Only failures during dispatch land here, because handler work runs later in the
            // pool. After the error is reported the method still returns false.
            error(callbackContext, action, e);
        }

        return false;
    }

    private void goTo(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        // Page links carry ids with the prefix "page-id-". Removing it leaves the
                        // path, so "page-id-/app/home.html" becomes "/app/home.html" before goTo
                        // decodes it.
                        String url = args.getString(0).replace("page-id-", "");
                        goTo(callbackContext, url);
                    } else
                        sendInsuficientParams(callbackContext);

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Navigates to a local HTML file and updates the page stack. All navigation actions share it,
     * and it answers the callback: success when the file exists, an error otherwise.
     */
    private void goTo(CallbackContext callbackContext, String url) throws UnsupportedEncodingException {

        // The URL is percent-decoded and then lowercased. The existence check, the loaded URL and
        // the stack entries all use the lowercase form.
        String pageUrl = URLDecoder.decode(url, Charset.defaultCharset().name()).toLowerCase();

        String fileUrl = pageUrl;
        if (pageUrl.startsWith("file://"))
            fileUrl = pageUrl.replace("file://", "");
        else
            pageUrl = "file://".concat(pageUrl);

        if (FilesUtil.exists(fileUrl)) {
            // The soft keyboard is hidden and the back key stops going to JavaScript before the
            // page changes. The new page therefore does not inherit the old page's back-key
            // handling.
            DeviceUtil.hideSoftInputFromWindow(getActivity(), webView.getView());
            Global.checkAppUrl(getActivity().getApplicationContext(), pageUrl);
            webView.setButtonPlumbedToJs(KeyEvent.KEYCODE_BACK, false);
            // The page URL is posted to the engine's message listeners as "goToScreen" before
            // loadUrl starts the load.
            webView.postMessage("goToScreen", pageUrl);
            webView.loadUrl(pageUrl);

            // Revisiting a page already in the stack pops entries down to and including that page,
            // then pushes it again, so a page never appears twice. With [A, B, C] and a visit to
            // B, C and B are popped and B is pushed back, leaving [A, B]. A new page D instead
            // gives [A, B, C, D].
            if (Global._PagesStack.contains(pageUrl))
                while (Global._PagesStack.size() > 0)
                    if (Global._PagesStack.pop().equals(pageUrl))
                        break;

            Global._PagesStack.push(pageUrl);

            callbackContext.success();
        } else {
            // The JavaScript side gets the path with the data directory replaced by "datadir",
            // while the native log keeps the full file path. pageUrl is already lowercase, so the
            // directory is lowercased too or the replace would not match.
            callbackContext.error(LanguageManager.getText("ScreenNotFound") + ":" + pageUrl.replace(Path.getDataDir().toLowerCase(), "datadir"));
            AMPLogManager.warn(LanguageManager.getText("ScreenNotFound") + ":" + fileUrl);
        }
    }

    private void goBack(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // The top of the stack is the current page. With two or more entries the
                    // current one is popped and the one below becomes the target. With one entry
                    // that entry is popped and reloaded, and with none the login page is the
                    // target. Given [A, B], B is popped and A is chosen; goTo finds A in the
                    // stack, pops it and pushes it again, leaving [A].
                    String pageToNavigate = Global.getLoginUrl();
                    if (Global._PagesStack.size() > 1) {
                        Global._PagesStack.pop();
                        pageToNavigate = Global._PagesStack.peek();
                    } else if (Global._PagesStack.size() == 1)
                        pageToNavigate = Global._PagesStack.pop();

                    goTo(callbackContext, pageToNavigate);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void goToLogin(String action, JSONArray args, CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Leaving for the login page ends the session. The session map is dropped and
                    // the temporary directory is deleted before navigation, so files picked or
                    // moved into it are gone afterwards.
                    Global._Session = null;
                    Global.deleteTemporaryDir();
                    String url = Global.getLoginUrl();
                    goTo(callbackContext, url);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void goToAppList(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Same reset as GoToLogin, done before the application list is shown.
                    Global._Session = null;
                    Global.deleteTemporaryDir();
                    String url = Global.getAppListUrl();
                    goTo(callbackContext, url);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void goToApp(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        // The first argument is a JSON object with alias and an optional screen,
                        // read into GoToAppRequest.
                        GoToAppRequest goToAppRequest = JsonHelper.fromJson(args.getString(0), GoToAppRequest.class);
                        goToApp(callbackContext, goToAppRequest);
                    } else
                        sendInsuficientParams(callbackContext);

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * Resolves an application alias to its stored version, makes that version current and opens
     * one of its screens. Every failing step ends in the same "Application alias not found" error:
     * an empty alias, an unknown alias (id -1), no version on disk, or no layout definition.
     */
    private void goToApp(CallbackContext callbackContext, GoToAppRequest goToAppRequest) throws UnsupportedEncodingException {
        String appAlias = goToAppRequest.getAlias();
        if(!TextUtils.isEmpty(appAlias)) {
            long appId = ApplicationManager.getAppIdByAlias(getActivity().getApplicationContext(), appAlias);
            if(appId != -1L) {
                ApplicationVersion applicationVersion = ApplicationManager.loadAppFromDisk(appId);
                if(applicationVersion != null && applicationVersion.getLayout() != null && applicationVersion.getLayout().getLayouDefinition() != null) {
                    LayoutDefinition layout = applicationVersion.getLayout().getLayouDefinition();
                    // Global.loadApplication runs before the screen URL is built and the page is
                    // loaded, so it comes before any call the new page makes.
                    Global.loadApplication(getActivity().getApplicationContext(), applicationVersion);
                    // When no screen is named, getHtmlUrl picks the layout's main screen.
                    String screen = getHtmlUrl(appId, layout, goToAppRequest.getScreen());
                    if(!TextUtils.isEmpty(screen)) {
                        goTo(callbackContext, screen);
                        return;
                    }
                }
            }
        }
        callbackContext.error("Application alias not found");
    }

    private void pageLoaded(String action, JSONArray args, CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // The handler runs on a pool thread but hands webViewIn to the UI thread.
                    // Success is sent only after webViewIn returns there.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            webViewIn();
                            callbackContext.success();
                        }
                    });
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void setData(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                try {
                    if (args.length() > 0) {
                        String jsonData = args.getString(0);
                        // Stores a screen's field values. The fields are split into those bound to
                        // the main entity and those bound to child entities. The main ones are set
                        // on the screen by Html.setAllFields and written into Global._Entity by
                        // setData(screen), and then setChildrenData rebuilds the child rows. The
                        // main row is written first because setChildrenData copies link values out
                        // of it.
                        ScreenDefinition screen = getScreenFromJsonNew(jsonData);
                        if (screen != null) {
                            String[] validateMessage = {""};
                            ArrayList<BaseField> mainField = new ArrayList<BaseField>();
                            ArrayList<BaseField> childField = new ArrayList<BaseField>();
                            separateMainAndChildrenFields(screen, mainField, childField);
                            Html.setAllFields(screen, mainField.toArray(new BaseField[mainField.size()]));
                            setData(screen);
                            setChildrenData(screen.getId(), childField);
                            callbackContext.success();
                        }
                    } else
                        sendInsuficientParams(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }

            }
        });
    }

    private void saveData(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // The second argument is required: getString throws when it is missing, and
                    // the call then fails. Only the exact text "true" turns on row replacement for
                    // the main entity.
                    String replaceRowsStr = args.getString(1);
                    boolean replaceRows = replaceRowsStr != null && replaceRowsStr.equals("true");

                    // Validation checks the stored main row, not the screen. Values reach that row
                    // only through an earlier SetData_ call.
                    if (validateFields()) {
                        showProgressDialog(LanguageManager.getText("SavingData"), "");
                        DatabaseManager dal = Global.getDatabaseManager();
                        // The order matters. Hidden columns are added first. Then blob files move
                        // into the application's blob directory and their columns take the new
                        // paths. Only after that is the temporary directory deleted, so moved
                        // files are not removed with it and the database stores the final paths.
                        insertHiddenFields(Global._Entity);
                        moveBlobs();
                        Global.deleteTemporaryDir();
                        // The main entity honours the replaceRows flag; each child entity below is
                        // always inserted with replacement on, after getting its own hidden
                        // columns.
                        dal.insertEntity(Global._Entity, EntitiesConnector.ActionOperation.INSERT, replaceRows);

                        if (Global._EntityWork != null) {
                            for (EntityWork entityWork : Global._EntityWork.getChildrens()) {
                                insertHiddenFields(entityWork.getEntity());
                                dal.insertEntity(entityWork.getEntity(), EntitiesConnector.ActionOperation.INSERT, true);
                            }
                        }

                        dismissProgressDialog();
                        callbackContext.success();

                    } else
                        callbackContext.error(LanguageManager.getText("IncompleteRequiredFields"));
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void selectionChange(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {

                    // Needs the screen JSON and the selected value. ScreenDataManager updates the
                    // screen for the new selection, and the whole updated screen is returned as
                    // JSON.
                    if (args.length() > 1) {
                        String html = args.getString(0);
                        String value = args.getString(1);
                        ScreenDefinition screen = getScreenFromJsonNew(html);
                        ScreenDataManager.selectionChange(screen, value);
                        JSONObject json = getJsonObject(screen);
                        callbackContext.success(json);
                    } else
                        sendInsuficientParams(callbackContext);

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void loadFields(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Takes exactly one argument, the screen JSON; any other count is rejected as
                    // insufficient parameters.
                    if (args.length() == 1) {
                        try {
                            String jsonData = args.getString(0);
                            ScreenDefinition screen = getScreenFromJsonNew(jsonData);
                            if (screen != null) {
                                // For a parsed screen, the orientation request goes out first.
                                // Fields are then filled from bound data with no preloaded rows,
                                // the screen's action bindings are attached, and the filled screen
                                // goes back as JSON.
                                setOrientation(screen.getOrientation());
                                loadFields(screen, null);
                                setActionBinding(screen);
                            }
                            JSONObject json = getJsonObject(screen);
                            callbackContext.success(json);
                        } catch (JSONException ex) {
                            // A JSON error in the screen text gets the JSON_EXCEPTION status
                            // instead of the general error path, and any open progress dialog is
                            // dismissed.
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                            dismissProgressDialog();
                        }
                    } else
                        sendInsuficientParams(callbackContext);

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void getPendingData(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    PluginResult result = getPendingData();
                    callbackContext.sendPluginResult(result);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void loadEntity(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // The boolean from loadMainEntity is ignored, so success is sent whether or
                    // not a reload happened.
                    loadMainEntity();
                    callbackContext.success();
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void cleanData(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Clears the main entity's serialized rows, every child's rows and the
                    // session. Global._Entity must be set, otherwise the call fails through error.
                    Global._Entity.setXmlDataSerialized(null);
                    cleanChildrenData();
                    Global._Session = null;
                    callbackContext.success();
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void openFile(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // One argument is a JSON FileRequest holding a path. Two or more arguments are
                    // a directory prefix and a file name.
                    if (args.length() == 1) {
                        FileRequest request = JsonHelper.fromJson(args.getString(0), FileRequest.class);
                        openFile(callbackContext, request);
                    } else if (args.length() > 1) {
                        String prefix = args.getString(0);
                        String name = args.getString(1);
                        String filePath = prefix.equals("APPDIR") ? Path.getApplicationDir(Global._App.getIdApplication().getValue().toString()) : prefix.equals("CLIENTDIR") ? Global.getClientDir() : "";
                        String headPath = name.startsWith("file://") ? name.replaceFirst("file://", "") : name;
                        filePath = filePath + headPath;
                        if (FilesUtil.exists(filePath)) {
                            openFile(callbackContext, filePath);
                        } else {
                            sendErrorResponse(callbackContext, GlobalError.FileNotFound.value, "File not found");
                        }
                    } else {
                        sendInsuficientParams(callbackContext);
                    }
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void setSessionValue(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Needs exactly a key and a value; setSessionValue ignores keys that name
                    // system variables.
                    if (args.length() == 2) {
                        String key = args.getString(0);
                        String value = args.getString(1);
                        setSessionValue(key, value);
                        callbackContext.success();
                    } else
                        sendInsuficientParams(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void getSessionValue(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() == 1) {
                        String key = args.getString(0);
                        // The value is null for an unknown key or when there is no session. It is
                        // then sent as an OK result carrying null.
                        String value = getSessionValue(key);
                        PluginResult result = new PluginResult(PluginResult.Status.OK, value);
                        callbackContext.sendPluginResult(result);
                    } else
                        sendInsuficientParams(callbackContext);


                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void getDataEntity(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {

                    // The arguments are entity name, filter JSON and force-delete flag, then an
                    // optional screen JSON and recursive flag. optString gives "" for a missing
                    // position, so a missing screen means a row response and a missing recursive
                    // flag means no server fetch.
                    if (args.length() >= 3) {
                        String entityName = args.optString(0);
                        String filters = args.optString(1);
                        String forceDeleteStr = args.optString(2);
                        String htmlData = args.optString(3);
                        String recursive = args.optString(4);

                        boolean forceDelete = "true".equals(forceDeleteStr);
                        // A JSON null reaches Java as the text "null" through optString and counts
                        // the same as "true". The server fetch therefore runs unless the flag is
                        // missing or holds some other text.
                        boolean recursiveBool = ("null".equals(recursive) | "true".equals(recursive));

                        Serializer serializer = new Serializer();
                        // Serializer reads the filter JSON into a property list, which becomes a
                        // FilterGroup. Both the server fetch and the local query use it.
                        serializer.fromJSON(filters);
                        FilterGroup filterGroup = new FilterGroup();
                        filterGroup.deserialize(serializer.getPropertyList());

                        EntityVersion entity = null;
                        // The entity is looked up first as the main entity, then as a master
                        // table, then as a child, and the code always works on a copy. Loading
                        // rows into the copy leaves Global._Entity, the schema's masters and the
                        // children's rows unchanged. A name that matches none of them makes
                        // getChildEntityByName return null, and the call fails through error.
                        if (entityName.equals(Global._Entity.getName()))
                            entity = Global._Entity.clone();
                        else {
                            entity = getMasterByName(entityName);
                            if (entity == null)
                                entity = getChildEntityByName(entityName).clone();
                        }

                        // The server fetch runs before the local read, so the read sees what the
                        // fetch stored. A failing fetch answers with the localized
                        // GetDataEntityError text and ends the call without reading.
                        if (recursiveBool) {
                            try {
                                getDataEntity(entity, filterGroup, forceDelete);
                            } catch (Exception ex) {
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR, LanguageManager.getText("GetDataEntityError"));
                                AMPLogManager.warn(Global.getStackTrace(ex));
                                callbackContext.sendPluginResult(result);
                                return;
                            }
                        }

                        // The filtered rows are then read from the local database into the copy.
                        Global.getDatabaseManager().getDataEntity(entity, filterGroup);

                        // When a screen is passed and its first field is a ListField, the list is
                        // emptied and refilled with the rows just read, and the refilled screen
                        // goes back as JSON. For any other first field the screen text is returned
                        // unchanged.
                        if (!htmlData.equals("")) {
                            ScreenDefinition screen = getScreenFromJsonNew(htmlData);
                            BaseField[] fields = Html.getAllFields(screen.getComponents());
                            if (fields.length > 0) {
                                BaseField baseField = fields[0];

                                if (baseField instanceof ListField) {
                                    ListField listField = (ListField) baseField;
                                    listField.getItems().clear();
                                    loadFields(screen, entity);
                                    htmlData = getJsonFromScreen(screen);
                                }
                            }

                            PluginResult result = new PluginResult(PluginResult.Status.OK, htmlData);
                            callbackContext.sendPluginResult(result);
                        } else {
                            // Without a screen, the rows go back as JSON shaped
                            // {"DataSerialized":{"DocumentElement":{entityName:[{column:value,...},...]}}}.
                            DataSerialized ds = entity.getXmlDataSerialized();
                            DataEntityResponse dataEntityResponse = getDataEntityResponse(ds);
                            String json = JsonHelper.toJson(dataEntityResponse);
                            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                            callbackContext.sendPluginResult(result);
                        }
                    } else
                        sendInsuficientParams(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void moveFile(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        String path = args.getString(0);
                        String target = args.length() > 1 ? args.getString(1) : "";
                        String pathClean = path.replace("file://", "");
                        String newPath = moveImageTo(pathClean, Path.getTemporaryDir());
                        JSONObject result = new JSONObject();
                        result.put("imagePath", newPath);
                        result.put("target", target);
                        callbackContext.success(result);
                    } else
                        sendInsuficientParams(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    /**
     * synchronized covers only handing the task to the pool; the dictionary is read later on a
     * pool thread, outside the lock.
     */
    private synchronized void getLocaleStrings(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    getLocaleStrings(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void launchApp(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        String packageName = args.getString(0);
                        // A failure to start the app is answered with an ApplicationNotFound error
                        // object that carries the exception message, not through the general error
                        // path.
                        try {
                            launchApp(packageName);
                            callbackContext.success();
                        } catch (Exception ex) {
                            JSONObject jsonObject = generateError(GlobalError.ApplicationNotFound, ex.getMessage());
                            callbackContext.error(jsonObject);
                        }

                    } else
                        sendInsuficientParams(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void launchAction(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        String actionName = args.getString(0);
                        // The optional second argument is a JSON object of string extras for the
                        // intent. A launch failure is answered with an ActionNotSupported error
                        // object.
                        String argsAction = args.length() > 1 ? args.getString(1) : null;
                        try {
                            HashMap<String, String> argsActionMap = argsAction != null ? JsonHelper.fromJson(argsAction, HashMap.class) : null;
                            launchAction(actionName, argsActionMap);
                            callbackContext.success();
                        } catch (Exception ex) {
                            JSONObject jsonObject = generateError(GlobalError.ActionNotSupported, ex.getMessage());
                            callbackContext.error(jsonObject);
                        }
                    } else
                        sendInsuficientParams(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void getDeviceInfo(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    getDeviceInfo(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void openResource(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        ResourceRequest request = JsonHelper.fromJson(args.getString(0), ResourceRequest.class);
                        openResource(callbackContext, request);
                    } else
                        sendInsuficientParams(callbackContext);

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void getResource(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        ResourceRequest request = JsonHelper.fromJson(args.getString(0), ResourceRequest.class);
                        getResource(callbackContext, request);
                    } else
                        sendInsuficientParams(callbackContext);

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void getFile(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    FileRequest request = null;
                    // With no argument the request stays null, and the picker opens with no
                    // extension filter and single selection.
                    if (args.length() > 0) {
                        request = JsonHelper.fromJson(args.getString(0), FileRequest.class);
                    }

                    // Before Android R, the in-app browser needs the storage permission. Without
                    // it, the request and the flow are remembered, the permission is requested,
                    // and the picker starts later from onRequestPermissionResult or
                    // onActivityResult. From Android R on, the system document picker is used and
                    // no permission is checked.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                        if (!hasStoragePermission()) {
                            mFileRequest = request;
                            mCurrentPermissionRequestCode = CODE_PERMISSION_GET_FILE;
                            requestStoragePermission(CODE_PERMISSION_GET_FILE);
                        } else
                            getFile(callbackContext, request);
                    } else
                        getFile(callbackContext, request);

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void writeLog(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        LogRequest request = JsonHelper.fromJson(args.getString(0), LogRequest.class);
                        writeLog(callbackContext, request);
                    } else
                        sendInsuficientParams(callbackContext);

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void getNfcInfo(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    getNfcInfo(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void getSystemUtcDate(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    getSystemUtcDate(callbackContext);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void getFileFromBase64(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        GetFileFromBase64Request request = JsonHelper.fromJson(args.getString(0), GetFileFromBase64Request.class);
                        getFileFromBase64(callbackContext, request);
                    } else
                        sendInsuficientParams(callbackContext);

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void getBase64FromFile(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (args.length() > 0) {
                        GetBase64FromFileRequest request = JsonHelper.fromJson(args.getString(0), GetBase64FromFileRequest.class);
                        getBase64FromFile(callbackContext, request);
                    } else
                        sendInsuficientParams(callbackContext);

                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void sendLogFiles(String action, JSONArray args, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // With no argument the request selects index 0, which is the newest log file.
                    SendLogFilesRequest request = (args.length() > 0)
                            ? JsonHelper.fromJson(args.getString(0), SendLogFilesRequest.class)
                            : new SendLogFilesRequest(new int[]{0});
                    sendLogFiles(callbackContext, request);
                } catch (Exception e) {
                    error(callbackContext, action, e);
                }
            }
        });
    }

    private void inyectToken(String action, JSONArray args, CallbackContext callbackContext) {
        // A missing argument gives an empty header name and no URLs. The web view client is
        // changed on the UI thread, and success is sent without waiting for that change.
        cordova.getThreadPool().execute(() -> {
            try {
                InyectTokenRequest request = null;
                if (args.length() > 0) {
                    request = JsonHelper.fromJson(args.getString(0), InyectTokenRequest.class);
                }

                request = request != null ? request : new InyectTokenRequest("", new String[0]);

                InyectTokenRequest finalRequest = request;
                getActivity().runOnUiThread(() -> {
                    configureWebViewForJsWebRequests((WebView) webView.getView(), finalRequest.getTokenHeader(), finalRequest.getMatchUrls());
                });

                callbackContext.success();

            } catch (Exception e) {
                error(callbackContext, action, e);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Finishes the file-picker flows started by getFile and the return from app settings.
        // Every answer goes to the callbackContext field, which holds the GetFile call only if no
        // other action ran in the meantime.
        ArrayList<File> files = null;
        // The in-app browser returns its selection as a serializable list. On cancel, or with no
        // data, the list stays null and sendFileResponse reports that no files were found.
        if (requestCode == GET_FILE_CODE) {
            if (resultCode == Activity.RESULT_OK && intent != null)
                files = (ArrayList<File>) intent.getSerializableExtra("files");
            sendFileResponse(files);
        } else if (requestCode == OPEN_DOCUMENT_CODE) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // A single pick arrives in getData and a multiple pick in ClipData. Each content
                // URI is copied to a temporary file through FilesManager, so the answer holds
                // ordinary file paths.
                if (intent.getData() != null) {
                    try {
                        files = new ArrayList<>();
                        String path = FilesManager.copyFileUriToTemp(getActivity(), intent.getData());
                        files.add(new File(path));
                        sendFileResponse(files);
                    } catch (IOException ex) {
                        // A copy failure is reported under the action name "GetFile" and returns
                        // before super.onActivityResult.
                        error(callbackContext, "GetFile", ex);
                        return;
                    }
                } else if (intent.getClipData() != null) {
                    try {
                        files = new ArrayList<>();
                        ClipData clipData = intent.getClipData();
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uri = item.getUri();
                            String path = FilesManager.copyFileUriToTemp(getActivity(), uri);
                            files.add(new File(path));
                        }
                        sendFileResponse(files);
                    } catch (IOException ex) {
                        error(callbackContext, "GetFile", ex);
                        return;
                    }
                }
            }

            // Nothing was picked: answer the pending request with no files
            if (files == null)
                sendFileResponse(files);
        } else if (requestCode == CODE_REQUEST_APPLICATION_SETTINGS && mCurrentPermissionRequestCode == CODE_PERMISSION_GET_FILE) {
            // Back from the settings screen, the permission is checked again. If it is now
            // granted, the saved request starts the picker; otherwise sendNoResult is called.
            if (hasStoragePermission())
                getFile(callbackContext, mFileRequest);
            else
                sendNoResult(callbackContext);
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        // Only READ_EXTERNAL_STORAGE entries matter, and the grant is read from grantResults[0].
        // That is the matching entry when it is the only permission requested, as in
        // requestStoragePermission. A grant for the GetFile code starts the picker with the saved
        // request; a denial or any other code leads to sendNoResult.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CODE_PERMISSION_GET_FILE)
                        getFile(callbackContext, mFileRequest);
                    else
                        sendNoResult(callbackContext);
                } else {
                    sendNoResult(callbackContext);
                }
            }
        }

        // Every result is also logged, whatever was requested.
        Global.logPermission(permissions, grantResults);
    }

    /**
     * Returns the data bindings of one control on one screen: the first screen named idScreen,
     * then the first control in it named idControl. An unknown screen or control gives an empty
     * list, never null.
     */
    private ArrayList<DataBindingField> getFields(DataBinding dataBinding, String idScreen, String idControl) {
        ArrayList<DataBindingField> fields = new ArrayList<DataBindingField>();
        ArrayList<DataBindingScreen> screens = dataBinding.getScreens();
        for (DataBindingScreen screen : screens) {
            if (screen.getName().equals(idScreen)) {
                ArrayList<DataBindingControl> controls = screen.getControls();
                for (DataBindingControl control : controls) {
                    if (control.getName().equals(idControl)) {
                        fields = control.getFields();
                        break;
                    }
                }
                break;
            }
        }
        return fields;
    }

    /**
     * Returns the first relation that points into the given table, or null when no relation has it
     * as destination. loadFields uses a null here to list a master table without filtering.
     */
    private RelationSchema getRelationByDestinationTable(String destinationTableName) {
        ArrayList<RelationSchema> relations = Global._App
                .getSchemaVersion().getDefinitionSchema().getRelations();
        for (RelationSchema relationSchema : relations) {
            if (relationSchema.getDestinationEntity().equals(destinationTableName)) {
                return relationSchema;
            }
        }
        return null;
    }

    /**
     * Returns the first relation leaving the given table whose destination is not the main entity,
     * or null.
     */
    private RelationSchema getRelationBySourceTable(String sourceTableName) {
        ArrayList<RelationSchema> relations = Global._App
                .getSchemaVersion().getDefinitionSchema().getRelations();
        for (RelationSchema relationSchema : relations) {
            if (relationSchema.getSourceEntity().equals(sourceTableName)
                    && !relationSchema.getDestinationEntity().equals(Global._Entity.getName()))
                return relationSchema;
        }
        return null;
    }

    /**
     * Returns the distinct entity names bound to a control, in first-seen order, with the main
     * entity always last; it is appended even when no field binds it. Bindings to [Main, Client,
     * Main, Item] give [Client, Item, Main], so loadFields fills master and child data before the
     * main entity's.
     */
    private ArrayList<String> getFieldEntityNames(ArrayList<DataBindingField> fields) {
        ArrayList<String> fieldEntityNames = new ArrayList<String>();
        for (DataBindingField field : fields) {
            boolean entityExist = fieldEntityNames.contains(field.getEntityName());
            if (!entityExist)
                fieldEntityNames.add(field.getEntityName());
        }
        boolean containsMainTable = fieldEntityNames.contains(Global._Entity.getName());
        if (containsMainTable == true && fieldEntityNames.size() > 0)
            fieldEntityNames.remove(Global._Entity.getName());
        fieldEntityNames.add(Global._Entity.getName());

        return fieldEntityNames;
    }

    /**
     * Returns the distinct entity names among bindings of the given type. A name is checked for
     * presence before its type, so an entity first seen with another type is still added by a
     * later binding of the wanted type.
     */
    private ArrayList<String> getFieldEntityNamesByType(ArrayList<DataBindingField> fields, DataBindingField.DataBindingFieldType type) {
        ArrayList<String> fieldEntityNames = new ArrayList<String>();
        for (DataBindingField field : fields) {
            boolean entityExist = fieldEntityNames.contains(field.getEntityName());
            if (!entityExist) {
                if (field.getType() == type)
                    fieldEntityNames.add(field.getEntityName());
            }
        }
        return fieldEntityNames;
    }

    /**
     * Returns a copy of the schema's master definition, so rows loaded into it do not change the
     * shared schema. Returns null for a name that is not a master.
     */
    private EntityVersion getMasterByName(String entityTableName) {
        ArrayList<EntityVersion> masters = Global._App
                .getSchemaVersion().getDefinitionSchema().getMasters();
        for (EntityVersion master : masters) {
            if (master.getName().equals(entityTableName)) {
                return master.clone();
            }
        }
        return null;
    }

    /**
     * Returns the first binding screen with exactly this name, or null.
     */
    private DataBindingScreen getScreenByName(DataBinding dataBinding, String name) {
        ArrayList<DataBindingScreen> screens = dataBinding.getScreens();
        for (DataBindingScreen dataBindingScreen : screens) {
            if (dataBindingScreen.getName().equals(name))
                return dataBindingScreen;
        }
        return null;
    }

    /**
     * Returns the first control on the binding screen with exactly this name, or null.
     */
    private DataBindingControl getControlByName(DataBindingScreen screen, String name) {
        ArrayList<DataBindingControl> controls = screen.getControls();
        for (DataBindingControl dataBindingControl : controls) {
            if (dataBindingControl.getName().equals(name))
                return dataBindingControl;
        }
        return null;
    }

    /**
     * Stamps each row of the entity with the hidden columns $HDN_DateTime, $HDN_XCoord and
     * $HDN_YCoord before it is saved. X holds the longitude and Y the latitude, and both stay 0
     * when no location is available. Nothing is added when the entity has no serialized rows.
     */
    private void insertHiddenFields(EntityVersion entity) {
        double latitude = 0;
        double longitude = 0;
        Location location = GeoLocationHelper.getLocationManager(getActivity().getApplicationContext()).getLocation(10);
        if (location != null){
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            Log.d("Posición", String.format("Coordenadas capturadas. Latitud: %s;Longitud: %s",  latitude, longitude));
        }

        if (entity.getXmlDataSerialized() != null
                && entity.getXmlDataSerialized().getEntity() != null
                && entity.getXmlDataSerialized().getEntity().getRows() != null) {
            ArrayList<EntityRow> rows = entity.getXmlDataSerialized()
                    .getEntity().getRows();
            for (EntityRow row : rows) {
                row.addColumn(new EntityColumn("$HDN_DateTime", DateTime
                        .getAMPlusDateTime()));
                row.addColumn(new EntityColumn("$HDN_XCoord", longitude));
                row.addColumn(new EntityColumn("$HDN_YCoord", latitude));
            }
        }
    }

    /** read: rows already read of one entity (GetDataEntity's filtered rows), listed instead of that entity's stored rows. */
    private void loadFields(ScreenDefinition screen, EntityVersion read) {
        // Fills every field of a screen from the data it is bound to. Fields that hold a
        // system-variable name get the variable's value and skip binding. For other fields, each
        // bound entity is handled in turn, the main entity last, using the names of its bound
        // columns. The source is one of four kinds: rows already read, the main entity, a child
        // entity, or a master table.
        DataBinding dataBinding = Global._App.getDataBinding();
        BaseField[] htmlFields = Html.getAllFields(screen.getComponents());
        ArrayList<RelationData> mainRelationDataArray = null;
        EntityRow newParentRow = null;
        Hashtable<String, EntityRow> newParentRows = null;
        for (BaseField field : htmlFields) {
            // checkSystemVariable both tests and fills the field, so a true result means the field
            // is already done.
            boolean isSystemVariable = checkSystemVariable(field);
            if (!isSystemVariable) {
                ArrayList<DataBindingField> fields = getFields(dataBinding, screen.getId(), field.getId());
                ArrayList<String> fieldEntityNames = getFieldEntityNames(fields);
                for (String entityName : fieldEntityNames) {
                    if (entityName != null) {
                        // When several bindings name the same entity, fieldType ends up as the
                        // type of the last one. fieldNames keeps their order, which later decides
                        // which columns become a combo's value and label.
                        DataBindingField.DataBindingFieldType fieldType = DataBindingField.DataBindingFieldType.SET;
                        ArrayList<String> fieldNames = new ArrayList<String>();
                        for (DataBindingField databindingField : fields) {
                            if (databindingField.getEntityName().equals(entityName)) {
                                fieldType = databindingField.getType();
                                fieldNames.add(databindingField.getName());
                            }
                        }

                        // List fields need each row's key in their items so selections can be
                        // matched and children rebuilt. $PK is appended for a field whose class is
                        // exactly ListField, and for a ListFilterField that lacks it; duplicates
                        // are removed below.
                        if (field.getClass().getName().equals(ListField.class.getName())
                                || field.getClass().getName().equals(ListFilterField.class.getName()) && !fieldNames.contains(PK))
                            fieldNames.add(PK);

                        ArrayList<String> childrenNames = getChildrenEntityNames();
                        // Rows passed in by GetDataEntity fill the field as they were read, with
                        // no further database query.
                        if (read != null && entityName.equals(read.getName())) {
                            removeDuplicatedFieldNames(fieldNames);
                            setHTMLfieldValuesGet(read, field, fieldNames, null, "", true);
                        } else if (entityName.equals(Global._Entity.getName())) {

                            removeDuplicatedFieldNames(fieldNames);
                            // SET copies the stored values into the field. GET lists rows from a
                            // copy, so the database read does not replace Global._Entity's rows.
                            if (fieldType == DataBindingField.DataBindingFieldType.SET)
                                setHTMLfieldValuesSet(Global._Entity, field, fieldNames);
                            else
                                setHTMLfieldValuesGet(Global._Entity.clone(), field, fieldNames);

                        } else {
                            // Child entities follow the same SET/GET split, using the child's
                            // in-memory rows. setHTMLfieldValuesGet never queries the database for
                            // a child.
                            if (childrenNames.contains(entityName)) {

                                removeDuplicatedFieldNames(fieldNames);
                                EntityVersion child = getChildEntityByName(entityName);
                                if (child != null) {
                                    if (fieldType == DataBindingField.DataBindingFieldType.SET)
                                        setHTMLfieldValuesSet(child, field, fieldNames);
                                    else
                                        setHTMLfieldValuesGet(child.clone(), field, fieldNames);
                                }

                            } else {
                                // Any other entity is treated as a master table, and nothing is
                                // filled when no master has that name. Without a relation pointing
                                // into the table, all its rows are listed. With one, the rows are
                                // filtered by the main row's value in the relation's destination
                                // field.
                                EntityVersion master = getMasterByName(entityName);
                                RelationSchema relation = getRelationByDestinationTable(entityName);
                                if (relation == null) {
                                    setHTMLfieldValuesGet(master, field, fieldNames);

                                    RelationSchema newRelation = getRelationBySourceTable(entityName);
                                    if (newRelation != null) {
                                        if (newParentRow == null) {
                                            newParentRow = new EntityRow(entityName, new ArrayList<EntityColumn>(), 0);

                                            String newFieldName = newRelation.getSourceField();
                                            String newFieldValue = getFieldValue(field);

                                            if (newParentRows == null)
                                                newParentRows = new Hashtable<String, EntityRow>();

                                            newParentRow.addColumn(new EntityColumn(newFieldName, newFieldValue));

                                        }
                                    }
                                } else {

                                    // An empty parent value means nothing is selected yet in the
                                    // main row, and the field is left unfilled.
                                    String parentValue = getParentValue(relation.getDestinationField());
                                    if (parentValue.length() > 0)
                                        setHTMLfieldValuesGet(master, field, fieldNames,
                                                relation, parentValue);
                                    else {
                                        if (mainRelationDataArray == null)
                                            mainRelationDataArray = new ArrayList<RelationData>();
                                        RelationData relationData = new RelationData();
                                        relationData.fieldNames = fieldNames;
                                        relationData.entityName = entityName;
                                        relationData.htmlField = field;
                                        mainRelationDataArray.add(relationData);
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    private class RelationData {
        public String entityName;
        public ArrayList<String> fieldNames;
        public BaseField htmlField;

        public RelationData() {
        }
    }

    /**
     * Copies the action bindings of the screen whose name matches the screen id, ignoring case,
     * onto the screen definition. Each event with a method becomes one
     * ActionBindingScreenDefinition holding the control, event and method names and the method's
     * parameters. The array starts with one slot per control and grows when more events need
     * slots; slots after the last filled one stay null.
     */
    private void setActionBinding(ScreenDefinition screen) {
        String screenID = screen.getId();
        if (Global._App != null
                && Global._App.getActionBinding() != null
                && Global._App.getActionBinding().getScreens() != null) {
            for (ActionScreen actionScreen : Global._App.getActionBinding()
                    .getScreens()) {
                if (actionScreen.getName().toLowerCase()
                        .equals(screenID.toLowerCase()) && actionScreen.getControls() != null) {
                    //Recorro los controles de la pantalla actual
                    ActionBindingScreenDefinition[] actionBindingScreen = new ActionBindingScreenDefinition[actionScreen.getControls().size()];
                    int i = 0;
                    for (ActionControl actionControl : actionScreen
                            .getControls()) {
                        if (actionControl != null && actionControl.getEvents() != null) {
                            for (ActionEvent actionEvent : actionControl
                                    .getEvents()) {
                                if (actionEvent != null) {
                                    ActionMethod actionMethod = actionEvent.getMethod();
                                    if (actionMethod != null) {
                                        // Example: with two controls, the first having three
                                        // events, the array starts with two slots. The third event
                                        // finds i equal to the length and grows the array to
                                        // three.
                                        if (i == actionBindingScreen.length)
                                            actionBindingScreen = java.util.Arrays.copyOf(actionBindingScreen, i + 1);
                                        actionBindingScreen[i] = new ActionBindingScreenDefinition(actionControl.getName(), actionEvent.getName(),
                                                actionMethod.getName(), new HashMap<String, Object>());
                                        if (actionMethod.getParams() != null) {
                                            for (NameValuePair nameValuePair : actionMethod.getParams()) {
                                                actionBindingScreen[i].getParams().put(nameValuePair.getName(), nameValuePair.getValue());
                                            }
                                        }
                                        i++;
                                    }
                                }
                            }
                        }

                        // The array is set after each control, so the pass for the last control
                        // leaves the complete array on the screen.
                        screen.setActionsBinding(actionBindingScreen);
                    }
                    // Only the first matching screen is used.
                    break;
                }
            }
        }
    }

    /**
     * Copies stored values from the entity's rows into one field for SET bindings. Each column
     * whose name is in fieldNames is converted and set on the field. When several columns or rows
     * match, the last one processed is the value that stays.
     */
    private void setHTMLfieldValuesSet(EntityVersion entity, BaseField field,
                                       ArrayList<String> fieldNames) {

        boolean isComboField = field instanceof ComboField;
        // A combo loses its selection first, so it stays unselected when no stored value matches
        // any item.
        if (isComboField) deselectFields((ComboField) field);

        if (entity.getXmlDataSerialized() != null) {
            Entity xmlEntity = entity.getXmlDataSerialized().getEntity();
            if (xmlEntity != null) {

                for (EntityRow row : xmlEntity.getRows()) {
                    ArrayList<EntityColumn> entityColumns = row.getColumns();
                    for (EntityColumn entityColumn : entityColumns) {

                        for (String name : fieldNames) {
                            if (entityColumn.getName().equals(name)) {

                                String propValue;
                                // Stored DATETIME values use "dd/MM/yyyy HH:mm:ss" and are shown
                                // in the language's mask. DECIMAL values swap "." for the
                                // language's separator, so "3.5" shows as "3,5" with a comma
                                // separator. Types come from the main entity's columns, and names
                                // it lacks count as STRING.
                                if (getFieldType(entityColumn.getName()).equals("DATETIME"))
                                    propValue = DateTime.convertDateTime(entityColumn.getValue(), "dd/MM/yyyy HH:mm:ss",
                                            LanguageManager.getDateTimeMask());
                                else if (getFieldType(entityColumn.getName()).equals("DECIMAL"))
                                    propValue = entityColumn.getValue().replace(".", LanguageManager.getDecimalSeparator());
                                else propValue = entityColumn.getValue();

                                // Text-like and picker fields take the value as is. A check field
                                // takes "on" when the value parses as true and "off" otherwise.
                                if (field instanceof TextField) ((TextField) field).setValue(propValue);
                                else if (field instanceof TextAreaField)
                                    ((TextAreaField) field).setValue(propValue);
                                else if (field instanceof LabelField)
                                    ((LabelField) field).setValue(propValue);
                                else if (field instanceof PasswordField)
                                    ((PasswordField) field).setValue(propValue);
                                else if (field instanceof CheckField)
                                    ((CheckField) field).setValue(Boolean.parseBoolean(propValue) ? "on" : "off");
                                else if (isComboField) {
                                    // A combo selects the index of the first item whose value
                                    // equals the stored one.
                                    ComboField comboField = (ComboField) field;
                                    if (comboField.getItems() != null) {
                                        for (int i = 0; i < comboField.getItems().size(); i++) {
                                            String key = comboField.getValue(i);
                                            if (key.equals(propValue)) {
                                                comboField.setSelected(String.valueOf(i));
                                                break;
                                            }
                                        }
                                    }
                                } else if (field instanceof ListField) {
                                    // Lists compare each item's $PK with the stored value and
                                    // select every match, so the last matching index wins.
                                    ListField listField = (ListField) field;
                                    if (listField.getItems() != null & listField.getItems().size() > 0) {
                                        for (int i = 0; i < listField.getItems().size(); i++) {
                                            HashMap<String, String> valueMap = listField.getItems().get(i);
                                            String key = valueMap.get(PK);
                                            if (key != null && key.equals(propValue)) {
                                                listField.setSelected(String.valueOf(i));
                                            }
                                        }
                                    }
                                } else if (field instanceof ListFilterField) {
                                    ListFilterField listFilterField = (ListFilterField) field;
                                    if (listFilterField.getItems() != null & listFilterField.getItems().size() > 0) {
                                        for (int i = 0; i < listFilterField.getItems().size(); i++) {
                                            HashMap<String, String> valueMap = listFilterField.getItems().get(i);
                                            String key = valueMap.get(PK);
                                            if (key != null && key.equals(propValue)) {
                                                listFilterField.setSelected(String.valueOf(i));
                                            }
                                        }
                                    }
                                } else if (field instanceof ImageField)
                                    ((ImageField) field).setSrc(propValue);
                                else if (field instanceof DatePickerField)
                                    ((DatePickerField) field).setValue(propValue);
                                else if (field instanceof TimePickerField)
                                    ((TimePickerField) field).setValue(propValue);
                                else if (field instanceof DateTimePickerField)
                                    ((DateTimePickerField) field).setValue(propValue);

                                // Once a name matches, the remaining names are skipped for this
                                // column.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * GET fill with no relation filter and no parent value.
     */
    private void setHTMLfieldValuesGet(EntityVersion entity, BaseField field,
                                       ArrayList<String> fieldNames) {
        setHTMLfieldValuesGet(entity, field, fieldNames, null, "");
    }

    /**
     * GET fill that queries the database, filtered by the relation and parent value when they are
     * given.
     */
    private void setHTMLfieldValuesGet(EntityVersion entity, BaseField field,
                                       ArrayList<String> fieldNames, RelationSchema relation, String parentValue) {
        setHTMLfieldValuesGet(entity, field, fieldNames, relation, parentValue, false);
    }

    /** read: the entity's rows are already read, none are read again. */
    private void setHTMLfieldValuesGet(EntityVersion entity, BaseField field,
                                       ArrayList<String> fieldNames, RelationSchema relation, String parentValue, boolean read) {

        if (entity != null) {

            // Only entities that are neither preloaded nor children are read from the database
            // here; children live only in memory. The second bound name, if there is one, is
            // passed to getDataToShow as its pk argument.
            boolean isNotChild = !read && !checkChildEntity(entity.getName());
            if (isNotChild) {
                String pk = fieldNames.size() > 1 ? fieldNames.get(1) : null;
                Global.getDatabaseManager().getDataToShow(entity, relation, parentValue, true, pk);
            }

            if (entity.getXmlDataSerialized() != null) {
                Entity xmlEntity = entity.getXmlDataSerialized().getEntity();
                if (xmlEntity != null) {

                    // For each row, the values are gathered in fieldNames order, skipping names
                    // the row lacks. They are converted the same way as in the SET path.
                    for (EntityRow row : xmlEntity.getRows()) {
                        ArrayList<String> propValues = new ArrayList<String>();
                        ArrayList<String> propNames = new ArrayList<String>();

                        for (String name : fieldNames) {

                            for (EntityColumn entityColumn : row.getColumns()) {
                                if (entityColumn.getName().equals(name)) {
                                    String propValue;
                                    if (getFieldType(entityColumn.getName()).equals("DATETIME"))
                                        propValue = DateTime.convertDateTime(entityColumn.getValue(), "dd/MM/yyyy HH:mm:ss",
                                                LanguageManager.getDateTimeMask());
                                    else if (getFieldType(entityColumn.getName()).equals("DECIMAL"))
                                        propValue = entityColumn.getValue().replace(".", LanguageManager.getDecimalSeparator());
                                    else propValue = entityColumn.getValue();

                                    propNames.add(name);
                                    propValues.add(propValue);

                                    break;
                                }
                            }
                        }

                        // Rows with no bound column add nothing. Single-value fields take the
                        // first gathered value, and every row sets it again, so the last row's
                        // value stays. Combos, lists and list filters add one item per row
                        // instead.
                        if (propNames.size() > 0 && propValues.size() > 0) {

                            if (field instanceof TextField) {
                                TextField fieldTemp = (TextField) field;
                                String value = "";
                                try {
                                    value = propValues.get(0);
                                } catch (IndexOutOfBoundsException ex) {
                                }
                                fieldTemp.setValue(value);
                            } else if (field instanceof TextAreaField) {
                                TextAreaField fieldTemp = (TextAreaField) field;
                                String value = "";
                                try {
                                    value = propValues.get(0);
                                } catch (IndexOutOfBoundsException ex) {
                                }
                                fieldTemp.setValue(value);
                            } else if (field instanceof LabelField) {
                                LabelField fieldTemp = (LabelField) field;
                                String value = "";
                                try {
                                    value = propValues.get(0);
                                } catch (IndexOutOfBoundsException ex) {
                                }
                                fieldTemp.setValue(value);
                            }

                            if (field instanceof PasswordField) {
                                PasswordField fieldTemp = (PasswordField) field;
                                String value = "";
                                try {
                                    value = propValues.get(0);
                                } catch (IndexOutOfBoundsException ex) {
                                }
                                fieldTemp.setValue(value);
                            }
                            if (field instanceof CheckField) {
                                CheckField fieldTemp = (CheckField) field;
                                boolean value = false;
                                try {
                                    // Unlike the SET path, which writes "on" or "off", a check
                                    // field here gets "true" or "false".
                                    value = Boolean.parseBoolean(propValues.get(0));
                                } catch (IndexOutOfBoundsException ex) {
                                }
                                fieldTemp.setValue(String.valueOf(value));
                                continue;
                            }
                            if (field instanceof ComboField) {
                                ComboField fieldTemp = (ComboField) field;
                                String value = "";
                                String label = "";
                                try {
                                    // The first gathered value is the item's value and the second
                                    // is its label. A row with Id 7 and Name Red, bound as [Id,
                                    // Name], adds an item with label Red and value 7. With only
                                    // one bound column the label stays empty.
                                    value = propValues.get(0);
                                    label = propValues.get(1);
                                } catch (IndexOutOfBoundsException ex) {
                                }
                                fieldTemp.addComboItem(label, value);
                                continue;
                            }
                            if (field instanceof ListField) {
                                ListField fieldTemp = (ListField) field;
                                HashMap<String, String> items = new HashMap<String, String>();
                                // Each item maps column name to value for that row. The two lists
                                // always have the same length because they grow together.
                                for (int i = 0; i < propNames.size() || i < propValues.size(); i++)
                                    items.put(propNames.get(i), propValues.get(i));

                                fieldTemp.addItem(items);
                                continue;
                            }

                            if (field instanceof ListFilterField) {
                                ListFilterField fieldTemp = (ListFilterField) field;
                                HashMap<String, String> items = new HashMap<String, String>();
                                for (int i = 0; i < propNames.size() || i < propValues.size(); i++)
                                    items.put(propNames.get(i), propValues.get(i));

                                fieldTemp.addItem(items);
                                continue;
                            }

                            if (field instanceof ImageField) {
                                ImageField fieldTemp = (ImageField) field;
                                String value = "";
                                try {
                                    value = propValues.get(0);
                                } catch (IndexOutOfBoundsException ex) {
                                }
                                fieldTemp.setSrc(value);
                                continue;
                            }

                            if (field instanceof DatePickerField) {
                                DatePickerField datePickerField = (DatePickerField) field;
                                String value = "";
                                try {
                                    value = propValues.get(0);
                                } catch (IndexOutOfBoundsException ex) {
                                }
                                datePickerField.setValue(value);
                                continue;
                            }

                            if (field instanceof TimePickerField) {
                                TimePickerField timePickerField = (TimePickerField) field;
                                String value = "";
                                try {
                                    value = propValues.get(0);
                                } catch (IndexOutOfBoundsException ex) {
                                }
                                timePickerField.setValue(value);
                                continue;
                            }

                            if (field instanceof DateTimePickerField) {
                                DateTimePickerField dateTimePickerField = (DateTimePickerField) field;
                                String value = "";
                                try {
                                    value = propValues.get(0);
                                } catch (IndexOutOfBoundsException ex) {
                                }
                                dateTimePickerField.setValue(value);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty selection index clears the combo's selection.
     */
    private void deselectFields(ComboField comboField) {
        comboField.setSelected("");
    }

    private void setChildField(ScreenDefinition screenSource, BaseField fieldSource) {
        String sourceValue = "";
        if (fieldSource instanceof TextField) sourceValue = ((TextField) fieldSource).getValue();
        else if (fieldSource instanceof TextAreaField)
            sourceValue = ((TextAreaField) fieldSource).getValue();
        else if (fieldSource instanceof LabelField) sourceValue = ((LabelField) fieldSource).getValue();
        else if (fieldSource instanceof CheckField) sourceValue = ((CheckField) fieldSource).getValue();
        else if (fieldSource instanceof ComboField)
            sourceValue = ((ComboField) fieldSource).getSelectedValue();
        else if (fieldSource instanceof ListField) {
            HashMap<String, String> item = ((ListField) fieldSource).getSelectedItem();
            sourceValue = item != null ? item.get(PK) : "";
        } else if (fieldSource instanceof ListFilterField) {
            HashMap<String, String> item = ((ListFilterField) fieldSource).getSelectedItem();
            sourceValue = item != null ? item.get(PK) : "";
        } else if (fieldSource instanceof ImageField) sourceValue = ((ImageField) fieldSource).getSrc();
        else if (fieldSource instanceof DatePickerField)
            sourceValue = ((DatePickerField) fieldSource).getValue();
        else if (fieldSource instanceof TimePickerField)
            sourceValue = ((TimePickerField) fieldSource).getValue();
        else if (fieldSource instanceof DateTimePickerField)
            sourceValue = ((DateTimePickerField) fieldSource).getValue();

        DataBinding dataBinding = Global._App.getDataBinding();
        DataBindingScreen screenDestination = getScreenByName(dataBinding, screenSource.getId());
        if (screenDestination != null) {
            DataBindingControl controlDestination = getControlByName(screenDestination, fieldSource.getId());
            if (controlDestination != null) {
                String entityMasterName = null;
                for (DataBindingField field : controlDestination.getFields()) {
                    if (field.getType() == DataBindingField.DataBindingFieldType.GET) {
                        entityMasterName = field.getEntityName();
                        break;
                    }
                }
                if (entityMasterName != null) {
                    RelationSchema relation = getRelationBySourceTable(entityMasterName);
                    if (relation != null) {
                        BaseField[] htmlFields = Html.getAllFields(screenSource.getComponents());
                        BaseField fieldTarget = null;
                        ArrayList<String> propArray = new ArrayList<String>();

                        for (DataBindingControl control : screenDestination.getControls()) {
                            for (DataBindingField field : control.getFields()) {

                                if (field.getType() == DataBindingField.DataBindingFieldType.GET)
                                    if (field.getEntityName().equals(relation.getDestinationEntity())) {

                                        propArray.add(field.getName());

                                        if (fieldTarget == null) {
                                            for (BaseField baseField : htmlFields) {

                                                if (baseField.getId().equals(control.getName())) {

                                                    if (fieldSource instanceof ComboField) {
                                                        ComboField comboField = (ComboField) baseField;
                                                        comboField.clearItems();
                                                        comboField.setSelected("");
                                                    } else if (fieldSource instanceof ListField) {
                                                        ListField listField = (ListField) baseField;
                                                        listField.clearItems();
                                                        listField.setSelected("");

                                                    } else if (fieldSource instanceof ListFilterField) {
                                                        ListFilterField listFilterField = (ListFilterField) baseField;
                                                        listFilterField.clearItems();
                                                        ((ListField) baseField).setSelected("");
                                                    }

                                                    fieldTarget = baseField;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                            }
                        }

                        EntityVersion entityMaster = getMasterByName(relation.getDestinationEntity());
                        setHTMLfieldValuesGet(entityMaster, fieldTarget, propArray, relation, sourceValue);
                    }
                }
            }
        }
    }

    /**
     * Writes screen values into the first row of Global._Entity for every SET binding, then stores
     * the result. The serialized container and Entity are created when missing. Each bound field
     * adds one column, read from the field as its type requires, and only for names that are
     * main-entity columns or $PK. Returns INVALID_ACTION when there is no main entity and OK
     * otherwise; SetData_ ignores the result.
     */
    private PluginResult setData(ScreenDefinition screen) {

        PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION);

        DataBinding dataBinding = Global._App.getDataBinding();
        DataBindingScreen dataBindingScreen = getScreenByName(dataBinding, screen.getId());
        if (Global._Entity != null) {
            DataSerialized dataSerialized;
            Entity entity;

            if (Global._Entity.getXmlDataSerialized() == null) {
                dataSerialized = new DataSerialized();
                entity = new Entity(Global._Entity.getName());
                dataSerialized.setEntity(entity);
            } else {
                dataSerialized = Global._Entity.getXmlDataSerialized();
                entity = Global._Entity.getXmlDataSerialized().getEntity();
                if (entity == null) {
                    entity = new Entity(Global._Entity.getName());
                    dataSerialized.setEntity(entity);
                }
            }

            // Row states travel with the rows. An "Added" entry is appended only when the first
            // row is created.
            ArrayList<String> xmlRowsState = Global._Entity.getXmlRowState();

            if (dataBindingScreen != null) {
                BaseField[] htmlFields = Html.getAllFields(screen.getComponents());
                for (BaseField field : htmlFields) {
                    DataBindingControl dataBindingControl = getControlByName(
                            dataBindingScreen, field.getId());
                    if (dataBindingControl != null
                            && dataBindingControl.getName().equals(field.getId())) {
                        ArrayList<DataBindingField> dataBindingFields = dataBindingControl
                                .getFields();
                        for (DataBindingField dataBindingField : dataBindingFields) {

                            if (dataBindingField.getType() == DataBindingField.DataBindingFieldType.SET) {

                                EntityRow row;

                                // The Entity's name follows the binding being handled. The row is
                                // reused from index 0, or created fresh when there are no rows.
                                entity.setName(dataBindingField.getEntityName());
                                if (entity.getRows().size() > 0)
                                    row = entity.getRows().get(0);
                                else
                                    row = new EntityRow();

                                row.setTableName(dataBindingField.getEntityName());
                                FieldVersion column = Global._Entity.getColumnByName(dataBindingField.getName());
                                // Columns the main entity lacks are skipped, except $PK, which is
                                // written even without a column definition.
                                if (column != null || dataBindingField.getName().equals(PK)) {

                                    EntityColumn newColumn = new EntityColumn();
                                    newColumn.setName(dataBindingField.getName());

                                    String valueField = "";
                                    if (field instanceof TextField)
                                        valueField = ((TextField) field).getValue();
                                    else if (field instanceof TextAreaField)
                                        valueField = ((TextAreaField) field).getValue();
                                    else if (field instanceof LabelField)
                                        valueField = ((LabelField) field).getValue();
                                    else if (field instanceof PasswordField)
                                        valueField = ((PasswordField) field).getValue();
                                    else if (field instanceof CheckField)
                                        valueField = ((CheckField) field).getValue();
                                    else if (field instanceof ComboField) {
                                        ComboField temp = (ComboField) field;
                                        // For combos, the binding's order picks what is stored: 0
                                        // stores the selected value, 1 the selected label, and any
                                        // other order stores "".
                                        if (dataBindingField.getOrder() == 0)
                                            valueField = temp.getSelectedValue();
                                        else if (dataBindingField.getOrder() == 1)
                                            valueField = temp.getSelectedLabel();
                                    } else if (field instanceof ListField)
                                        valueField = ((ListField) field).getValue();
                                    else if (field instanceof ListFilterField)
                                        valueField = ((ListFilterField) field).getValue();
                                    else if (field instanceof ImageField)
                                        valueField = ((ImageField) field).getSrc();
                                    else if (field instanceof DatePickerField)
                                        valueField = ((DatePickerField) field).getValue();
                                    else if (field instanceof TimePickerField)
                                        valueField = ((TimePickerField) field).getValue();
                                    else if (field instanceof DateTimePickerField)
                                        valueField = ((DateTimePickerField) field).getValue();

                                    // The conversions reverse the load path. A DATETIME in the
                                    // language mask becomes "dd/MM/yyyy HH:mm:ss", and a DECIMAL
                                    // such as "3,5" becomes "3.5". BINARY values stay as the image
                                    // path, and $PK has no column, so it is stored unchanged.
                                    if (column != null)
                                        if (column.getFieldType().equals("DATETIME"))
                                            valueField = DateTime.convertDateTime(valueField, LanguageManager.getDateTimeMask(), "dd/MM/yyyy HH:mm:ss");
                                        else if (column.getFieldType().equals("DECIMAL"))
                                            valueField = valueField.replace(LanguageManager.getDecimalSeparator(), ".");
                                        else if (column.getFieldType().equals("BINARY")) {

                                        }

                                    newColumn.setValue(valueField);
                                    row.addColumn(newColumn);
                                }

                                // For main-entity bindings, the row replaces the last stored row,
                                // or becomes the first row with state "Added". With a single row,
                                // this keeps the entity at one row that is updated in place.
                                if (dataBindingField.getEntityName().equals(Global._Entity.getName())) {
                                    if (entity.getRows().size() > 0) {
                                        entity.getRows().remove(
                                                entity.getRows().size() - 1);
                                        entity.addRow(row);
                                    } else {
                                        entity.addRow(row);
                                        xmlRowsState.add("Added");
                                    }
                                }

                            }

                        }

                    }
                }

            }
            // The rebuilt entity and the row states are put back on Global._Entity.
            dataSerialized.setEntity(entity);

            Global._Entity.setName(entity.getName());
            Global._Entity.setXmlDataSerialized(dataSerialized);
            Global._Entity.getXmlDataSerialized().setEntity(entity);
            Global._Entity.getXmlDataSerialized().getEntity().setRows(entity.getRows());
            Global._Entity.setXmlRowState(xmlRowsState);

            // Persisting runs on its own thread, so the action answers without waiting for the
            // write.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ApplicationStateManager.saveEntity(getActivity().getApplicationContext());
                }
            }).start();

            result = new PluginResult(PluginResult.Status.OK);
        }

        return result;
    }

    /**
     * Resolves system variables in text-like and picker fields. When the field's text names a
     * system variable, the field gets the variable's value and true is returned, so no data
     * binding is applied. Other field types are tested with an empty text.
     */
    private boolean checkSystemVariable(BaseField field) {
        String sourceValue = "";
        boolean isText = field instanceof TextField;
        if (isText)
            sourceValue = ((TextField) field).getValue();
        else if (field instanceof TextAreaField)
            sourceValue = ((TextAreaField) field).getValue();
        else if (field instanceof LabelField)
            sourceValue = ((LabelField) field).getValue();
        else if (field instanceof DatePickerField)
            sourceValue = ((DatePickerField) field).getValue();
        else if (field instanceof TimePickerField)
            sourceValue = ((TimePickerField) field).getValue();
        else if (field instanceof DateTimePickerField)
            sourceValue = ((DateTimePickerField) field).getValue();

        if (SystemVariables.isSystemVariable(sourceValue)) {
            String fieldValue = SystemVariables.getVariable(sourceValue);
            if (isText)
                ((TextField) field).setValue(fieldValue);
            else if (field instanceof TextAreaField)
                ((TextAreaField) field).setValue(fieldValue);
            else if (field instanceof LabelField)
                ((LabelField) field).setValue(fieldValue);
            else if (field instanceof DatePickerField)
                ((DatePickerField) field).setValue(fieldValue);
            else if (field instanceof TimePickerField)
                ((TimePickerField) field).setValue(fieldValue);
            else if (field instanceof DateTimePickerField)
                ((DateTimePickerField) field).setValue(fieldValue);
            return true;
        }
        return false;
    }

    /**
     * Returns the value of the named column in the main entity's first row, or "" when there is no
     * row or no such column. loadFields treats "" as no parent selected yet.
     */
    private String getParentValue(String fieldName) {

        String value = "";
        if (Global._Entity != null && Global._Entity.getXmlDataSerialized() != null) {
            Entity rootEntity = Global._Entity.getXmlDataSerialized().getEntity();
            if (rootEntity != null && rootEntity.getRows() != null
                    && rootEntity.getRows().size() > 0) {
                ArrayList<EntityColumn> columns = rootEntity.getRows().get(0)
                        .getColumns();
                for (EntityColumn column : columns) {
                    if (column.getName().equals(fieldName))
                        return column.getValue();
                }
            }
        }
        return value;
    }

    /**
     * Returns the number of locally pending records as an integer OK result.
     */
    private PluginResult getPendingData() {

        int pendingCount = EntityManager.getDataPendingCount();
        PluginResult result = new PluginResult(PluginResult.Status.OK,
                pendingCount);

        return result;
    }

    private void setFieldsProperties(ScreenDefinition screen) {

        DataBinding dataBinding = Global._App.getDataBinding();
        BaseField[] htmlFields = Html.getAllFields(screen.getComponents());
        for (BaseField field : htmlFields) {

            ArrayList<DataBindingField> fields = getFields(dataBinding,
                    screen.getId(), field.getId());
            if (fields != null) {
                ArrayList<String> fieldEntityNames = getFieldEntityNames(fields);

                for (String entityName : fieldEntityNames) {
                    if (entityName != null)
                        for (DataBindingField databindingField : fields) {
                            if (databindingField.getEntityName().equals(entityName)
                                    && databindingField.getType() == DataBindingField.DataBindingFieldType.SET) {
                                setFieldProperties(screen, field.getId(), databindingField.getName());
                            }
                        }
                }
            }
        }
    }

    private void setFieldProperties(ScreenDefinition screen, String idControl, String fieldName) {

        if (Global._Entity != null && Global._Entity.getColumns() != null) {
            for (FieldVersion column : Global._Entity.getColumns()) {
                if (column.getName().equals(fieldName)) {

                    if (screen.getValidation() == null)
                        screen.setValidation(new HashMap<>());

                    if (column.isRequired() || column.isObligatory()) {
                        HashMap<String, Object> settings = new HashMap<String, Object>();
                        settings.put("required", "true");
                        screen.getValidation().put(idControl, settings);
                    }

                    if (column.getFieldType().equals("STRING") || column.getFieldType().equals("STRING_INDEX")) {
                        if (column.getLongitud() > 0) {
                            HashMap<String, Object> settings = new HashMap<String, Object>();
                            settings.put("maxLength", column.getLongitud());
                            screen.getValidation().put(idControl, settings);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Passes when every required column of the main entity, except auto-numbered ones, appears in
     * the first stored row with a non-empty value. An empty value fails at once. A required column
     * missing from the row is not counted, so the final count check fails. For example, with three
     * required columns where two are filled and one is missing, count is 2 and the result is
     * false. No serialized data also gives false.
     */
    private boolean validateFields() {

        boolean result = false;
        if (Global._Entity != null && Global._Entity.getColumns() != null) {
            ArrayList<String> requiredFields = getRequiredFields(Global._Entity
                    .getColumns());
            if (Global._Entity.getXmlDataSerialized() != null) {
                Entity entity = Global._Entity.getXmlDataSerialized().getEntity();
                if (entity != null) {
                    int count = 0;
                    for (String name : requiredFields) {
                        ArrayList<EntityColumn> columns = entity.getRows()
                                .get(0).getColumns();
                        for (EntityColumn column : columns) {
                            if (column.getName().equals(name)) {
                                if (column.getValue().length() > 0)
                                    count++;
                                else
                                    return false;
                                break;
                            }
                        }
                    }
                    if (count == requiredFields.size()) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    private boolean validateScreenFields(ScreenDefinition screen, String[] validateMessage) {

        boolean result = true;
        BaseField[] htmlFields = Html.getAllFields(screen.getComponents());
        for (BaseField field : htmlFields) {
            result = validateField(field, screen.getId(), validateMessage);
            if (!result)
                break;
        }
        return result;
    }

    private String getFieldValue(BaseField field){
        String result = "";

        if (field instanceof TextField) {
            result = ((TextField) field).getValue();
        } else if (field instanceof TextAreaField) {
            result = ((TextAreaField) field).getValue();
        } else if (field instanceof PasswordField) {
            result = ((PasswordField) field).getValue();
        } else if (field instanceof LabelField) {
            result = ((LabelField) field).getValue();
        } else if (field instanceof CheckField) {
            result = ((CheckField) field).getValue();
        } else if (field instanceof ComboField) {
            result = ((ComboField) field).getSelectedValue();
        } else if (field instanceof ListField) {
            HashMap<String, String> selected = ((ListField) field).getSelectedItem();
            if (selected != null) {
                result = selected.get(PK);
            }
        } else if (field instanceof ListFilterField) {
            final HashMap<String,String> selected = ((ListFilterField) field).getSelectedItem();
            if(selected != null)
                result = selected.get(PK);
        } else if (field instanceof ImageField) {
            result = ((ImageField) field).getSrc();
        } else if (field instanceof DatePickerField) {
            result = ((DatePickerField) field).getValue();
        } else if (field instanceof TimePickerField) {
            result = ((TimePickerField) field).getValue();
        } else if (field instanceof DateTimePickerField) {
            result = ((DateTimePickerField) field).getValue();
        }

        return result;
    }

    private boolean validateField(BaseField field) {
        String value = getFieldValue(field);
        return true;
    }

    private boolean validateField(BaseField field, String idScreen,
                                  String[] validateMessage) {

        DataBinding dataBinding = Global._App.getDataBinding();
        DataBindingScreen screenDestination = getScreenByName(dataBinding, idScreen);
        String fieldValue = getFieldValue(field);

        if (screenDestination != null) {
            DataBindingControl controlDestination = getControlByName(screenDestination, field.getId());
            for (DataBindingField dataBindingField : controlDestination.getFields()) {
                if (dataBindingField.getType() == DataBindingField.DataBindingFieldType.SET) {

                    if (dataBindingField.getEntityName().equals(Global._Entity.getName())) {
                        FieldVersion column = Global._Entity.getColumnByName(dataBindingField.getName());
                        if (column != null) {
                            if ((column.isRequired() || column.isObligatory()) && fieldValue.length() == 0) {
                                validateMessage[0] = String.format("%s: %s", LanguageManager.getText("IncompleteField"), column.getTitle());
                                return false;
                            }
                            if (column.getLongitud() != 0 && fieldValue.length() > column.getLongitud()) {
                                validateMessage[0] = String.format("%s: %s", LanguageManager.getText("InvalidFieldLength"), column.getTitle());
                                return false;
                            }
                            if (!column.isRequired() && !column.isObligatory() && fieldValue.length() > 0) {

                                if (column.getFieldType().equals("INTEGER")) {
                                    try {
                                        Integer.parseInt(fieldValue);
                                    } catch (NumberFormatException ex) {
                                        validateMessage[0] = String.format("%s: %s", LanguageManager.getText("InvalidInteger"), column.getTitle());
                                        return false;
                                    }

                                }
                                if (column.getFieldType().equals("LONG")) {
                                    try {
                                        Long.parseLong(fieldValue);
                                    } catch (NumberFormatException ex) {
                                        validateMessage[0] = String.format("%s: %s", LanguageManager.getText("InvalidLong"), column.getTitle());
                                        return false;
                                    }
                                }

                                if (column.getFieldType().equals("DECIMAL")) {
                                    if (!Regex.validate(LanguageManager.getDecimalRegex(), fieldValue)) {
                                        validateMessage[0] = String.format("%s: %s", LanguageManager.getText("InvalidDecimal"), column.getTitle());
                                        return false;
                                    }
                                }

                                if (column.getFieldType().equals("DATETIME")) {
                                    if (!Regex.validate(LanguageManager.getDecimalRegex(), fieldValue)) {
                                        validateMessage[0] = String.format("%s: %s", LanguageManager.getText("InvalidDate"), column.getTitle());
                                        return false;
                                    }
                                }

                            }
                        }
                    }
                    // Only the first SET binding of the control is validated
                    break;
                }
            }

        }
        return true;
    }


    /**
     * Returns the columns that are required or obligatory and whose getAutonumerico() is 0.
     */
    private ArrayList<String> getRequiredFields(ArrayList<FieldVersion> columns) {
        ArrayList<String> fieldNames = new ArrayList<String>();
        for (FieldVersion column : columns) {
            if (column.getAutonumerico() == 0) {
                if (column.isRequired() || column.isObligatory()) {
                    fieldNames.add(column.getName());
                }
            }
        }
        return fieldNames;
    }

    /**
     * Reloads Global._Entity from the database by the $PK of its first stored row; a key of 42
     * gives the filter "[$PK] = '42'". Returns false and loads nothing when there is no main
     * entity, no row or no $PK value.
     */
    private boolean loadMainEntity() {

        boolean result = false;
        if (Global._Entity != null) {

            String fieldId = "";
            if (Global._Entity.getXmlDataSerialized() != null) {
                Entity entity = Global._Entity
                        .getXmlDataSerialized().getEntity();
                if (entity != null && entity.getRows() != null
                        && entity.getRows().size() > 0) {
                    ArrayList<EntityColumn> columns = entity.getRows().get(0)
                            .getColumns();
                    for (EntityColumn column : columns) {
                        if (column.getName().equals(PK)) {
                            fieldId = column.getValue();
                            break;
                        }
                    }
                }
            }

            if (fieldId.length() > 0) {
                Global.getDatabaseManager().getDataToShow(Global._Entity,
                        String.format("[$PK] = '%s'", fieldId), true);
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns the type of a main-entity column by name. A name the main entity lacks, such as a
     * column of a master or child table, counts as "STRING" and gets no date or decimal
     * conversion.
     */
    private String getFieldType(String fieldName) {
        for (FieldVersion column : Global._Entity.getColumns()) {
            if (column.getName().equals(fieldName)) {
                return column.getFieldType();
            }
        }
        return "STRING";
    }

    private String getPathFromURIString(String contentUriString) {
        String result = contentUriString;
        if (contentUriString.contains("content")) {
            Uri uri = Uri.parse(contentUriString);
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }
        return result;
    }

    /**
     * Moves the blob files of the main entity and of every child before they are saved.
     */
    private void moveBlobs() {
        moveBlobs(Global._Entity);
        if (Global._EntityWork != null)
            for (EntityWork child : Global._EntityWork.getChildrens())
                moveBlobs(child.getEntity());
    }

    /**
     * For each BINARY column with a non-empty value, the file at that path moves into the current
     * application's blob directory and the column takes the new path. A failed move keeps the old
     * path.
     */
    private void moveBlobs(EntityVersion entity) {
        String blobFieldNames[] = getBlobNames(entity);
        if (entity.getXmlDataSerialized() != null) {
            Entity xmlEntity = entity.getXmlDataSerialized().getEntity();
            for (EntityRow row : xmlEntity.getRows()) {
                ArrayList<EntityColumn> columns = row.getColumns();
                for (EntityColumn column : columns) {
                    for (String name : blobFieldNames)
                        if (name.equals(column.getName())) {
                            if (column.getValue().length() > 0) {
                                String newImagePath = moveImageTo(column.getValue(),
                                        Path.getBlobsDir(Global._App
                                                .getIdApplication().getValue()
                                                .toString()));
                                column.setValue(newImagePath);
                            }
                            break;
                        }
                }
            }
        }
    }

    /**
     * Returns the names of the entity's BINARY columns as an array; the array is empty when there
     * are none.
     */
    private static String[] getBlobNames(EntityVersion entity) {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<FieldVersion> fields = entity.getColumns();
        for (FieldVersion field : fields) {
            if (field.getFieldType().equals("BINARY"))
                names.add(field.getName());
        }
        String[] namesArray = new String[names.size()];
        names.toArray(namesArray);
        return namesArray;
    }

    private boolean checkChildEntity(String entityName) {
        ArrayList<String> childrenNames = getChildrenEntityNames();
        if (childrenNames.contains(entityName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the names of the child entities in Global._EntityWork, or an empty list when there
     * is no work object.
     */
    private ArrayList<String> getChildrenEntityNames() {
        ArrayList<String> childrenNames = new ArrayList<String>();
        if (Global._EntityWork != null) {
            for (EntityWork work : Global._EntityWork.getChildrens()) {
                childrenNames.add(work.getEntity().getName());
            }
        }
        return childrenNames;
    }

    /**
     * Needs Global._EntityWork to be set. Returns the live child entity, not a copy, or null for
     * an unknown name.
     */
    private EntityVersion getChildEntityByName(String name) {
        for (EntityWork work : Global._EntityWork.getChildrens())
            if (work.getEntity().getName().equals(name))
                return work.getEntity();
        return null;
    }

    /**
     * Sorts a screen's bound fields by where their values go. The first binding that names the
     * main entity or a child decides the list, so bindings [Master, Child, Main] put the field
     * among the children. Fields with neither kind of binding, or with none at all, go into no
     * list and are not stored by SetData_.
     */
    private void separateMainAndChildrenFields(ScreenDefinition screen, ArrayList<BaseField> mainFields, ArrayList<BaseField> childrenFields) {
        DataBinding dataBinding = Global._App.getDataBinding();
        DataBindingScreen dataBindingScreen = getScreenByName(dataBinding,
                screen.getId());
        if (dataBindingScreen != null) {
            BaseField[] htmlFields = Html.getAllFields(screen.getComponents());
            for (BaseField field : htmlFields) {

                DataBindingControl dataBindingControl = getControlByName(
                        dataBindingScreen, field.getId());

                if (dataBindingControl != null
                        && dataBindingControl.getName().equals(field.getId())) {
                    for (DataBindingField dataBindingField : dataBindingControl
                            .getFields()) {
                        if (dataBindingField.getEntityName().equals(Global._Entity.getName())) {
                            mainFields.add(field);
                            break;
                        }

                        if (checkChildEntity(dataBindingField.getEntityName())) {
                            childrenFields.add(field);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the destination columns of relations from the main entity into the given child.
     * These columns link each child row to its parent and are copied from the main row when the
     * screen does not bind them.
     */
    private ArrayList<String> getChildrenRelationsNameIds(String childTableName) {
        ArrayList<String> result = new ArrayList<>();
        ArrayList<RelationSchema> relationSchemas = Global._App.getSchemaVersion().getDefinitionSchema().getRelations();
        for (RelationSchema relationSchema : relationSchemas) {
            if (relationSchema.getDestinationEntity().equals(childTableName)) {
                if (relationSchema.getSourceEntity().equals(Global._Entity.getName()))
                    result.add(relationSchema.getDestinationField());
            }
        }
        return result;
    }

    /**
     * Rebuilds the rows of each child entity bound by SET to a ListField. Each list item becomes
     * one row, holding the item's values for the bound names plus the link columns from the main
     * row. The child's previous rows are replaced and every new row is marked "Added"; fields of
     * other types produce no rows.
     */
    private void setChildrenData(String idScreen, ArrayList<BaseField> fields) {
        DataBinding dataBinding = Global._App.getDataBinding();
        DataBindingScreen screenDestination = getScreenByName(dataBinding, idScreen);
        if (screenDestination != null) {
            for (BaseField field : fields) {
                DataBindingControl controlDestination = getControlByName(screenDestination, field.getId());
                if (controlDestination != null) {
                    ArrayList<String> entityNames = getFieldEntityNamesByType(controlDestination.getFields(), DataBindingField.DataBindingFieldType.SET);
                    for (String entityName : entityNames) {
                        boolean isChild = checkChildEntity(entityName);
                        if (isChild) {
                            ArrayList<EntityRow> rows = new ArrayList<EntityRow>();
                            EntityVersion child = getChildEntityByName(entityName);
                            // A child with no data first gets an empty container, so rows can be
                            // attached.
                            if (child.getXmlDataSerialized() == null) {
                                child.setXmlDataSerialized(new DataSerialized());
                                child.getXmlDataSerialized().setEntity(new Entity());
                            }
                            ArrayList<String> childRelationsNameIds = getChildrenRelationsNameIds(entityName);
                            ArrayList<String> fieldNames = getFieldNames(controlDestination, entityName);
                            if (field instanceof ListField) {
                                ListField listField = (ListField) field;
                                for (HashMap<String, String> itemMap : listField.getItems()) {
                                    EntityRow entityRow = new EntityRow();
                                    for (String name : fieldNames) {
                                        String value = itemMap.get(name);
                                        if (value != null)
                                            entityRow.addColumn(name, value);
                                    }
                                    // The main row comes from setData(screen), which SetData_ runs
                                    // first, so the link values are the ones just written. For
                                    // example, items {Qty: 1} and {Qty: 3} with link column
                                    // OrderId give two rows, each holding Qty and the main row's
                                    // OrderId.
                                    EntityRow parent = Global._Entity.getXmlDataSerialized().getEntity().getRows().get(0);
                                    for (String relationName : childRelationsNameIds) {
                                        if (!fieldNames.contains(relationName)) {
                                            entityRow.setColumnValue(relationName, parent.getColumnValue(relationName));
                                        }
                                    }
                                    // An item with none of the bound names and no link columns
                                    // would give an empty row; such rows are dropped.
                                    if (entityRow.getColumnsSize() > 0)
                                        rows.add(entityRow);
                                }
                                child.getXmlDataSerialized().getEntity().setRows(rows);
                                // Row states get one "Added" entry per row, matching the row
                                // count.
                                child.setXmlRowState(new ArrayList<>(java.util.Collections.nCopies(rows.size(), "Added")));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the names of all the control's bindings to the entity, of any type, in binding
     * order.
     */
    private ArrayList<String> getFieldNames(DataBindingControl controlDestination, String entityName) {
        ArrayList<String> result = new ArrayList<>();
        for (DataBindingField field : controlDestination.getFields()) {
            if (field.getEntityName().equals(entityName)) {
                result.add(field.getName());
            }
        }
        return result;
    }

    private void cleanChildrenData() {
        if (Global._EntityWork != null && Global._EntityWork.getChildrens() != null) {
            for (EntityWork work : Global._EntityWork.getChildrens()) {
                if (work.getEntity() != null)
                    work.getEntity().setXmlDataSerialized(null);
            }
        }
    }

    /**
     * Removes repeats in place and keeps first occurrences in order, so [A, $PK, A] becomes [A,
     * $PK].
     */
    private void removeDuplicatedFieldNames(ArrayList<String> items) {
        ArrayList<String> auxItems = new ArrayList<String>();
        for (String item : items) {
            if (!auxItems.contains(item))
                auxItems.add(item);
        }
        items.clear();
        items.addAll(auxItems);
    }

    /**
     * Fetches the entity's data from the server for GetDataEntity; with forceDelete the local rows
     * are deleted first. A filter on TipoOperacion is appended for the fetch only and removed
     * afterwards, so the same FilterGroup reaches the local read unchanged. Removing the last
     * element works because add put the filter at the end.
     */
    private void getDataEntity(EntityVersion entity, FilterGroup filterGroup, boolean forceDelete)
            throws SoapException, IOException, TokenException {
        if (entity != null) {
            if (forceDelete) {
                DatabaseManager dbm = Global.getDatabaseManager();
                dbm.deleteAllRows(entity, true);
            }
            if (filterGroup.getFilters() == null)
                filterGroup.setFilters(new ArrayList<Filter>());

            filterGroup.getFilters().add(new Filter("TipoOperacion", "D", "Distinto"));
            EntityManager.saveEntityData(Global._App.getIdApplication().getValue().toString(), entity, filterGroup);
            filterGroup.getFilters().remove(filterGroup.getFilters().size() - 1);
        }
    }

    /**
     * Moves a file into destDir under its own name and returns the new path. It returns the input
     * path instead when there is no "/", the directory cannot be created, or the move fails.
     * destDir is joined as is, so "/tmp/a/p.jpg" moved into "/data/blobs/" gives
     * "/data/blobs/p.jpg".
     */
    private String moveImageTo(String pathImage, String destDir) {
        String result = pathImage;

        if (pathImage.contains("/")) {
            String fileName = pathImage.substring(
                    pathImage.lastIndexOf("/") + 1, pathImage.length());
            boolean isDirCreated = FilesUtil.createDirectory(destDir, false, true);
            if (isDirCreated) {
                String newPath = destDir.concat(fileName);
                boolean isMoved = FilesUtil.move(pathImage, newPath);
                if (isMoved)
                    result = newPath;
            }
        }

        return result;
    }

    private synchronized void showProviderNotFound() {

        final PGGlobalPlugin plugin = this;
        Runnable runnable = new Runnable() {
            public void run() {

                AlertDialog.Builder builder = UIHelper.createDialog(getActivity())
                        .setMessage("Ningún proveedor de ubicación está activado.")
                        .setCancelable(false)
                        .setPositiveButton("Ajustes de ubicación", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                ((CordovaPlugin) plugin).cordova.startActivityForResult((CordovaPlugin) plugin, intent, 2);
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            }
                        });
                builder.show();

            }
        };
        getActivity().runOnUiThread(runnable);
    }

    /**
     * Keys that name system variables are ignored, because reads of those keys always return the
     * variable. The session map is created on the first write and persisted after every write.
     */
    private void setSessionValue(String key, String value) {
        if (!SystemVariables.isSystemVariable(key)) {
            if (Global._Session == null)
                Global._Session = new HashMap<>();

            Global._Session.put(key, value);
            ApplicationStateManager.saveSession(getActivity().getApplicationContext());
        }
    }

    /**
     * System variables take precedence over the session. Returns null when the key is unknown or
     * no session exists.
     */
    private String getSessionValue(String key) {
        if (SystemVariables.isSystemVariable(key))
            return SystemVariables.getVariable(key);
        else {
            if (Global._Session != null)
                return Global._Session.get(key);
        }
        return null;
    }

    /**
     * Sends the core UI strings with the namespace text removed from each key, so with namespace
     * "ns." the key "ns.Save" is sent as "Save". replace removes every occurrence, not only a
     * leading one. An empty or missing dictionary sends an empty object.
     */
    private void getLocaleStrings(CallbackContext callbackContext) throws JSONException {
        HashMap<String, String> dictionary = LanguageManager.getDictionaryForCoreUi();
        HashMap<String, String> strings = new HashMap<String, String>();
        if (dictionary != null && dictionary.size() > 0) {
            for (Map.Entry<String, String> item : dictionary.entrySet()) {
                strings.put(item.getKey().replace(LanguageManager.getCoreUiNamespace(), ""), item.getValue());
            }
        }
        JSONObject result = getJsonObject(strings);
        callbackContext.success(result);
    }

    /**
     * Starts the package's launch intent. Any exception here reaches LaunchApp's handler, which
     * reports it as ApplicationNotFound.
     */
    private void launchApp(String packageName) {
        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        getActivity().startActivity(launchIntent);
    }

    /**
     * Starts an intent with the given action. When extras are passed, they are added as strings
     * and the type is set to text/plain; otherwise the intent carries no type.
     */
    private void launchAction(String actionName, HashMap<String, String> argsAction) {

        Intent sendIntent = new Intent(actionName);
        if(argsAction != null && argsAction.size()>0) {
            sendIntent.setType("text/plain");
            for(Map.Entry<String, String> item : argsAction.entrySet()){
                sendIntent.putExtra(item.getKey(), item.getValue());
            }
        }
        getActivity().startActivity(sendIntent);
    }

    /**
     * Turns the rows into the JSON shape that GetDataEntity returns: the entity name maps to a
     * list of column-to-value maps. An entity without rows maps to an empty list, and missing
     * serialized data gives an empty DocumentElement.
     */
    private DataEntityResponse getDataEntityResponse(DataSerialized dataSerialized) {
        HashMap<String, ArrayList<HashMap<String, String>>> documentElement = new HashMap<>();
        ArrayList<HashMap<String, String>> rowsJson = new ArrayList<>();
        if (dataSerialized != null && dataSerialized.getEntity() != null) {
            Entity entity = dataSerialized.getEntity();
            if (entity != null && entity.getRows() != null && entity.getRows().size() > 0) {
                for (EntityRow row : entity.getRows()) {
                    HashMap<String, String> colsJson = new HashMap<>();
                    for (EntityColumn col : row.getColumns()) {
                        colsJson.put(col.getName(), col.getValue());
                    }
                    rowsJson.add(colsJson);
                }
            }
            documentElement.put(entity.getName(), rowsJson);
        }
        return new DataEntityResponse(new DataSerializedJson(documentElement));
    }

    /**
     * Wrapper whose serialized name gives the JSON response its top-level key "DataSerialized".
     */
    private class DataEntityResponse {
        @SerializedName("DataSerialized")
        DataSerializedJson dataSerialized;

        public DataEntityResponse() {
        }

        public DataEntityResponse(DataSerializedJson dataSerialized) {
            this.dataSerialized = dataSerialized;
        }

        public DataSerializedJson getDataSerialized() {
            return dataSerialized;
        }

        public void setDataSerialized(DataSerializedJson dataSerialized) {
            this.dataSerialized = dataSerialized;
        }
    }

    /**
     * Inner object keyed "DocumentElement", mapping each entity name to its rows.
     */
    private class DataSerializedJson {
        @SerializedName("DocumentElement")
        HashMap<String, ArrayList<HashMap<String, String>>> documentElement;

        public DataSerializedJson() {
        }

        public DataSerializedJson(HashMap<String, ArrayList<HashMap<String, String>>> documentElement) {
            this.documentElement = documentElement;
        }

        public HashMap<String, ArrayList<HashMap<String, String>>> getDocumentElement() {
            return documentElement;
        }

        public void setDocumentElement(HashMap<String, ArrayList<HashMap<String, String>>> documentElement) {
            this.documentElement = documentElement;
        }
    }

    /**
     * Opens the file at the path with whatever app handles its type.
     */
    private void openFile(CallbackContext callbackContext, String path) {
        File file = new File(path);
        openFile(callbackContext, getActivity(), file);
    }

    /**
     * Builds a content URI through FilesUtil, guesses the MIME type from the text after the last
     * dot, and starts ACTION_VIEW with read permission granted on that URI. When no app can open
     * the type, the call gets FileNotSupported. A missing file gets no answer here, so callers
     * check existence first.
     */
    private void openFile(CallbackContext callbackContext, Context context, File file) {
        if (file.exists()) {
            Uri uri = FilesUtil.getUriForFile(getActivity().getApplicationContext(), file);

            // A name without a dot uses the whole name as its extension, because lastIndexOf gives
            // -1 and substring then starts at 0.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf(".") + 1));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(intent);
                callbackContext.success();
            } catch (ActivityNotFoundException ex) {
                sendErrorResponse(callbackContext, GlobalError.FileNotSupported.value, "Could not found application to open the file");
            }
        }
    }

    /**
     * Collects device, storage, memory, battery and version data and sends it as one JSON object.
     */
    private void getDeviceInfo(CallbackContext callbackContext) throws JSONException {
        Context context = getActivity().getApplicationContext();
        DeviceInfoResponse result = new DeviceInfoResponse();
        result.setId(DeviceUtil.getDeviceID(context));
        result.setModel(android.os.Build.MODEL);
        // The model string is sent both as the model and as the name.
        result.setName(android.os.Build.MODEL);
        result.setSystemName(DeviceUtil.getSystemVersionName());
        result.setSystemVersion(android.os.Build.VERSION.RELEASE);
        result.setCoreVersionCode(BuildConfig.CORE_VERSION_CODE);
        result.setBattery(Global.BatteryLevel);

        DeviceUtil.StorageInfo storageInfo = DeviceUtil.getStorageInfo();
        result.setTotalStorage(storageInfo.getTotalSize());
        result.setFreeStorage(storageInfo.getFreeSize());

        ActivityManager.MemoryInfo memoryInfo = DeviceUtil.getMemoryInfo(context);
        // Memory in use is total minus available: 4,000,000,000 bytes total and 1,500,000,000
        // available give 2,500,000,000.
        result.setMemoryInUse(memoryInfo.totalMem - memoryInfo.availMem);
        result.setTotalMemory(memoryInfo.totalMem);
        result.setMemoryFree(memoryInfo.availMem);

        result.setAppVersion(Global.getApplicationVersionName(context));

        // Local time comes from Calendar. MONTH is zero-based, so January is sent as 0.
        Calendar calendar = Calendar.getInstance();
        DeviceInfoDateTimeResponse dateTimeResponse = new DeviceInfoDateTimeResponse(
                calendar.get(Calendar.DATE),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );
        result.setDateTime(dateTimeResponse);

        callbackContext.success(getJsonObject(result));
    }

    /**
     * Opens a file by name from the client or application directory. Type 1 selects the client
     * directory, types 2 and 3 the current application's directory, and any other type gets
     * ResourceTypeNotSupported. The name is appended to the directory text with no separator
     * added.
     */
    private void openResource(CallbackContext callbackContext, ResourceRequest request) throws Exception {
        if (request == null)
            sendInsuficientParams(callbackContext);
        else {
            String name = request.getName();
            if (name == null || name.length() == 0) {
                sendErrorResponse(callbackContext, CommonError.MissingParameters.value, "name");
            } else {
                int type = request.getType();
                String path = "";
                if (type == ResourceRequest.TYPE_CLIENT) {
                    path = Global.getClientDir();
                } else if (type == ResourceRequest.TYPE_APP || type == ResourceRequest.TYPE_LAYOUT) {
                    path = Path.getApplicationDir(Global._App.getIdApplication().getValue().toString());
                } else {
                    sendErrorResponse(callbackContext, GlobalError.ResourceTypeNotSupported.value);
                    return;
                }

                // A null directory is thrown as an exception, and the action's error handler
                // reports it.
                if (path == null)
                    throw new Exception("Cannot retrieve directory");

                String fileName = path + name;
                if (FilesUtil.exists(fileName)) {
                    openFile(callbackContext, fileName);
                } else {
                    sendErrorResponse(callbackContext, GlobalError.ResourceNotFound.value);
                }
            }
        }
    }

    /**
     * Same lookup as openResource, but answers with the file's path and size instead of opening
     * it.
     */
    private void getResource(CallbackContext callbackContext, ResourceRequest request) throws Exception {
        if (request == null)
            sendInsuficientParams(callbackContext);
        else {
            String name = request.getName();
            if (name == null || name.length() == 0) {
                sendErrorResponse(callbackContext, CommonError.MissingParameters.value, "name");
            } else {
                int type = request.getType();
                String path = "";
                if (type == ResourceRequest.TYPE_CLIENT) {
                    path = Global.getClientDir();
                } else if (type == ResourceRequest.TYPE_APP || type == ResourceRequest.TYPE_LAYOUT) {
                    path = Path.getApplicationDir(Global._App.getIdApplication().getValue().toString());
                } else {
                    sendErrorResponse(callbackContext, GlobalError.ResourceTypeNotSupported.value);
                    return;
                }

                if (path == null)
                    throw new Exception("Cannot retrieve directory");

                String fileName = path + name;
                if (FilesUtil.exists(fileName)) {
                    long fileSize = FilesUtil.getFileSize(fileName, 1);
                    FileResponse response = new FileResponse(fileName, fileSize);
                    callbackContext.success(getJsonObject(response));
                } else {
                    sendErrorResponse(callbackContext, GlobalError.ResourceNotFound.value);
                }
            }
        }
    }

    private void openFile(CallbackContext callbackContext, FileRequest request) {
        if (request == null)
            sendInsuficientParams(callbackContext);
        else {
            String path = request.getPath();
            if (path == null || path.length() == 0) {
                sendErrorResponse(callbackContext, CommonError.MissingParameters.value, "path");
            } else if (FilesUtil.exists(path)) {
                openFile(callbackContext, path);
                callbackContext.success();
            } else {
                sendErrorResponse(callbackContext, GlobalError.FileNotFound.value, "File not found");
            }
        }
    }

    /**
     * Maps a screen orientation name to an ActivityInfo constant and posts it to the engine as
     * "orientation"; the activity's orientation is not set here. "landscape" allows either
     * landscape side, "landscapeRight" fixes normal landscape, and "landscapeLeft" fixes reverse
     * landscape.
     */
    private void setOrientation(String orientation) {
        int requestedOrientation;
        if (orientation == null)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        else if (orientation.equals(PORTRAIT))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else if (orientation.equals(PORTRAIT_UPSIDEDOWN))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        else if (orientation.equals(LANDSCAPE))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        else if (orientation.equals(LANDSCAPE_RIGHT))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else if (orientation.equals(LANDSCAPE_LEFT))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        else
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;

        webView.postMessage("orientation", requestedOrientation);
    }

    /**
     * Request from GetFileFromBase64: base64 data, which may be a data URL, and an optional file
     * extension.
     */
    private class GetFileFromBase64Request {
        private String data;
        private String extension;

        public GetFileFromBase64Request(String data, String extension) {
            this.data = data;
            this.extension = extension;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public String getExtension() {
            return extension;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }
    }

    /**
     * Request from GetBase64FromFile; only the path is read.
     */
    private class GetBase64FromFileRequest {
        private String path;

        public String getPath() {
            return path;
        }
    }

    /**
     * Request from OpenResource and GetResource: type picks the directory and name the file within
     * it.
     */
    private class ResourceRequest {
        public final static int TYPE_CLIENT = 1;
        public final static int TYPE_APP = 2;
        public final static int TYPE_LAYOUT = 3;

        private int type;
        private String name;

        public ResourceRequest(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Request from GetFile and OpenFile, read from JSON by JsonHelper. A missing isMultiSelection
     * stays false, which means single selection.
     */
    private class FileRequest {
        private String path;
        private String[] extensions;
        private boolean isMultiSelection;

        public String getPath() {
            if (path != null && path.startsWith("file://"))
                return path.replaceFirst("file://", "");
            return path;
        }

        /**
         * Despite its name, this setter stores the path.
         */
        public void setName(String path) {
            this.path = path;
        }

        public String[] getExtensions() {
            return extensions;
        }

        public void setExtensions(String[] extensions) {
            this.extensions = extensions;
        }

        public boolean isMultiSelection() {
            return isMultiSelection;
        }
    }

    /**
     * Request from WriteLog. type is a one-letter level, as writeLog reads it.
     */
    private class LogRequest {
        private String text;
        private String type;

        public LogRequest(String text, String type) {
            this.text = text;
            this.type = type;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Path and size of one file, sent for GetResource and for picked files.
     */
    private class FileResponse {
        private String path;
        private long size;

        public FileResponse(String path, long size) {
            this.path = path;
            this.size = size;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * Path and size of the file written by GetFileFromBase64.
     */
    private class GetFileFromBase64Response {
        private String path;
        private long size;

        public GetFileFromBase64Response(String path, long size) {
            this.path = path;
            this.size = size;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * Base64 text and guessed MIME type returned by GetBase64FromFile.
     */
    private class GetBase64FromFileResponse {
        private String data;
        private String mimeType;

        public GetBase64FromFileResponse(String data, String mimeType) {
            this.data = data;
            this.mimeType = mimeType;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    /**
     * Writes a message from JavaScript to the native log with the prefix "JS_Log - ". The type
     * letter, in either case, picks the level: d debug, i info, w warn, e error, f fatal, t trace.
     * Any other letter logs as info.
     */
    private void writeLog(CallbackContext callbackContext, LogRequest request) {
        String type = request.getType().toLowerCase();
        String text = "JS_Log - " + request.getText();
        if (type.equals("d"))
            AMPLogManager.debug(text);
        else if (type.equals("i"))
            AMPLogManager.info(text);
        else if (type.equals("w"))
            AMPLogManager.warn(text);
        else if (type.equals("e"))
            AMPLogManager.error(text);
        else if (type.equals("f"))
            AMPLogManager.fatal(text);
        else if (type.equals("t"))
            AMPLogManager.trace(text);
        else
            AMPLogManager.info(text);

        callbackContext.success();
    }

    /**
     * Starts the file picker and returns; the selection arrives in onActivityResult. Before
     * Android R, the in-app BrowserActivity gets the extensions and selection mode as extras. From
     * R on, the system picker is used, and extensions are turned into MIME types with unknown ones
     * dropped. So ["pdf", "xyz"] limits the picker to application/pdf, while a list of only
     * unknown extensions allows all types.
     */
    private void getFile(CallbackContext callbackContext, FileRequest request) {
        // Reset first, so a null request or a request without the flag means single selection.
        mIsFileMultiSelection = false;
        String[] extensions = null;
        if (request != null) {
            extensions = request.getExtensions();
            mIsFileMultiSelection = request.isMultiSelection();
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Intent getFileIntent = new Intent(getActivity(), BrowserActivity.class);
            getFileIntent.putExtra("extensions", extensions);
            getFileIntent.putExtra("multiSelection", mIsFileMultiSelection);
            cordova.startActivityForResult(this, getFileIntent, GET_FILE_CODE);
        } else{
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");

            if (extensions != null && extensions.length > 0) {
                ArrayList<String> mimeTypes = new ArrayList<>();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                for(String extension: extensions) {
                    if(extension != null) {
                        String mimeType = mime.getMimeTypeFromExtension(extension);
                        if(mimeType != null)
                            mimeTypes.add(mimeType);
                    }
                }

                if(!mimeTypes.isEmpty())
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
            }

            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mIsFileMultiSelection);
            // CATEGORY_OPENABLE restricts the picker to items that can be opened as a stream of
            // bytes.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            cordova.startActivityForResult(this, intent, OPEN_DOCUMENT_CODE);
        }
    }

    private boolean hasStoragePermission() {
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * On the UI thread, builds a dialog from the NeverAskStoragePermission texts and requests the
     * permission with the given code. getFile passes CODE_PERMISSION_GET_FILE, which is the code
     * onRequestPermissionResult checks.
     */
    private void requestStoragePermission(final int code) {
        Runnable runnable = new Runnable() {
            public void run() {
                AlertDialog dialog = getNeverAskPermissionDialog(LanguageManager.getText("NeverAskStoragePermissionTitle"),
                        LanguageManager.getText("NeverAskStoragePermissionMessage"), CODE_PERMISSION_GET_FILE);
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, code, null, dialog);
            }
        };
        getActivity().runOnUiThread(runnable);
    }

    private boolean hasMediaAudioPermission(){
        return hasPermission(Manifest.permission.READ_MEDIA_AUDIO);
    }

    private void requestMediaAudioPermission(int code){
        Runnable runnable = () -> {
            AlertDialog dialog = getNeverAskPermissionDialog(
                    LanguageManager.getText("NeverAskMediaAudioPermissionTitle"),
                    LanguageManager.getText("NeverAskMediaAudioPermissionMessage"),
                    CODE_PERMISSION_GET_FILE
            );
            requestPermission(Manifest.permission.READ_MEDIA_AUDIO, code, null, dialog);
        };
        getActivity().runOnUiThread(runnable);
    }

    /**
     * NFC is reported as supported when the device has a default adapter, and as enabled only when
     * that adapter is on. Without an adapter, both are false.
     */
    private void getNfcInfo(CallbackContext callbackContext) throws JSONException {
        GetNfcInfoResponse response = new GetNfcInfoResponse(false, false);
        Context context = getActivity().getApplicationContext();

        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (mNfcAdapter != null) {
            response.setSupported(true);
            if (mNfcAdapter.isEnabled())
                response.setEnabled(true);
        }
        JSONObject json = getJsonObject(response);
        callbackContext.success(json);
    }

    /**
     * Sends the UTC date text and its timestamp in milliseconds, as kept by SystemTimeManager.
     */
    private void getSystemUtcDate(CallbackContext callbackContext) throws JSONException {
        Context context = getActivity().getApplicationContext();
        SystemTimeManager systemTime = SystemTimeManager.getInstance(context);
        String utcDate = systemTime.getSystemUtcDate();
        long utcTimestamp = systemTime.getSystemUtcDateInMillis();
        JSONObject json = getJsonObject(new GetSystemUtcResponse(utcDate, utcTimestamp));
        callbackContext.success(json);
    }

    /**
     * Decodes base64 into a new file in the temporary directory and answers with its path and
     * size. For a data URL such as "data:image/png;base64,...", the MIME type and payload are
     * split out, and with no extension given, png is derived from image/png. Plain base64 is
     * decoded as is.
     */
    private void getFileFromBase64(CallbackContext callbackContext, GetFileFromBase64Request request) throws IOException, JSONException {
        String data = request.getData();
        String extension = request.getExtension();

        String pattern = "data:(.*);base64,(.*)";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(data);
        if (m.find() && m.groupCount() == 2) {
            String mimeType = m.group(1);
            data = m.group(2);
            if (TextUtils.isEmpty(extension))
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }

        // The file is named by the current time in milliseconds plus the extension, if any, so a
        // call with no extension gets a name without a dot.
        String fileName = String.valueOf(System.currentTimeMillis());
        if (!TextUtils.isEmpty(extension))
            fileName = fileName + "." + extension;

        String fileDir = Path.getTemporaryDir();
        // The temporary directory is created when it is missing.
        if (!FilesUtil.exists(fileDir))
            FilesUtil.createDirectory(fileDir, true);
        File file = new File(fileDir, fileName);
        String path = file.getAbsolutePath();
        InputStream stream = Base64Util.base64ToStream(data);
        FilesUtil.saveFile(path, stream);
        long size = FilesUtil.getFileSize(path, 1);
        JSONObject json = getJsonObject(new GetFileFromBase64Response(path, size));
        callbackContext.success(json);
    }

    /**
     * Reads a file and answers with its base64 text and its MIME type. NO_WRAP keeps the text on
     * one line, and the MIME type, guessed from the extension, is null for an unknown extension.
     */
    private void getBase64FromFile(CallbackContext callbackContext, GetBase64FromFileRequest request) throws IOException, JSONException {

        if (!TextUtils.isEmpty(request.getPath())) {
            String path = request.getPath();

            if (FilesUtil.exists(path)) {
                InputStream stream = new FileInputStream(path);
                String extension = FilesUtil.getFileExtension(path);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                String data = Base64Util.streamToBase64(stream, Base64.NO_WRAP);
                JSONObject json = getJsonObject(new GetBase64FromFileResponse(data, mimeType));
                callbackContext.success(json);
            } else
                sendErrorResponse(GlobalError.FileNotFound.value, "File not found");
        } else
            sendInsuficientParams(callbackContext);
    }

    /**
     * Request from SendLogFiles. Dates take precedence over indexes, and indexes over the from-to
     * range; indexes count from the newest log.
     */
    private class SendLogFilesRequest {
        private int from;
        private int to;
        private int[] indexes;
        private String[] dates;

        public SendLogFilesRequest(int[] indexes) {
            this.indexes = indexes;
        }

        public int getFrom(){
            return from;
        }

        public int getTo(){
            return to;
        }

        public int[] getIndexes(){
            return indexes;
        }

        public String[] getDates(){
            return dates;
        }
    }

    /**
     * Sends the chosen log files through AMPLogManager. The files come newest first, so index 0 is
     * the newest.
     */
    private void sendLogFiles(CallbackContext callbackContext, SendLogFilesRequest request) {
        if (request == null)
            sendInsuficientParams(callbackContext);
        else {
            File[] logFiles = AMPLogManager.getLogFilesFromNewerToOlder();
            if (logFiles != null) {
                ArrayList<File> logs = new ArrayList<>();
                int fromNewToOlder = 0;
                int toNewToOlder = 0;
                String [] dates = request.getDates();
                int maxPosition = logFiles.length - 1;
                int[] logIndexes = request.getIndexes();
                // Each date is day/month/year, with month and year defaulting to the current ones.
                // Day and month are padded to two digits, and the file name is "dd_MM_yyyy.log".
                // So "7/3" looks for "07_03_" plus the current year and ".log". A date with no
                // matching file adds nothing.
                if(dates !=null && dates.length > 0){
                    Calendar c = Calendar.getInstance();
                    for(String date : dates){
                        String separator = "/";
                        String[] dateparts = date.split(separator);
                        if(dateparts.length > 0){
                            String day = dateparts[0];
                            String month = String.valueOf(c.get(Calendar.MONTH) + 1);
                            String year = String.valueOf(c.get(Calendar.YEAR));
                            if( dateparts.length > 1){
                                month = dateparts[1];
                                if( dateparts.length > 2){
                                    year = dateparts[2];
                                }
                            }
                            if(day.length() == 1){
                                day = "0" + day;
                            }
                            if(month.length() == 1){
                                month = "0" + month;
                            }
                            String logFileName = String.format("%s_%s_%s.log", day, month, year);
                            for(File logFile : logFiles){
                                if(logFile.getPath().endsWith("/" + logFileName)){
                                    logs.add(logFile);
                                    break;
                                }
                            }
                        }
                    }
                }
                else if (logIndexes != null && logIndexes.length > 0) {
                    // Indexes outside the list are skipped.
                    for (int logPosition : logIndexes) {
                        if (logPosition >=0 && logPosition <= maxPosition)
                            logs.add(logFiles[logPosition]);
                    }
                } else{
                    // The range is inclusive and cut at the oldest file: with five files, from 3
                    // to 10 sends files 3 and 4. A from greater than to selects nothing.
                    fromNewToOlder = request.getFrom();
                    toNewToOlder = request.getTo();
                    if (fromNewToOlder <= toNewToOlder) {
                        if(fromNewToOlder <= maxPosition) {
                            while (fromNewToOlder <= toNewToOlder && fromNewToOlder <= maxPosition) {
                                logs.add(logFiles[fromNewToOlder]);
                                fromNewToOlder++;
                            }
                        }
                    }
                }

                // When nothing matched, the newest file is sent.
                if (logs.size() == 0)
                    logs.add(logFiles[0]);

                logFiles = logs.toArray(new File[logs.size()]);
                try {
                    AMPLogManager.sendLogFiles(getActivity().getApplicationContext(), logFiles);
                    callbackContext.success();
                } catch (Exception ex) {
                    sendErrorResponse(callbackContext, CommonError.GenericError.value, ex.getMessage());
                }

            } else
                sendErrorResponse(callbackContext, CommonError.GenericError.value, "Logs not found");
        }
    }

    /**
     * Answers the GetFile call on a pool thread. Every picked file is copied again into the
     * temporary directory and reported with its new path and size. Multi-selection answers with an
     * array; otherwise only the first file goes back, as an object. A null or empty list is
     * reported as FileNotFound with "Files not found".
     */
    private void sendFileResponse(ArrayList<File> files) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (files != null && files.size() > 0) {
                        ArrayList<FileResponse> fileResponse = new ArrayList<>();
                        for (File file : files) {
                            String path = "";
                            long size = 0;
                            FileResponse fResponse = new FileResponse(path, size);
                            String currentPath = file.getAbsolutePath();
                            String newPath = FilesManager.copyFileToTemp(currentPath);
                            size = FilesUtil.getFileSize(newPath, 1);
                            fResponse.setPath(newPath);
                            fResponse.setSize(size);
                            fileResponse.add(fResponse);
                        }

                        FileResponse[] responses = fileResponse.toArray(new FileResponse[fileResponse.size()]);

                        if (mIsFileMultiSelection) {
                            JSONArray json = getJsonArray(responses);
                            callbackContext.success(json);
                        } else {
                            JSONObject json = getJsonObject(responses[0]);
                            callbackContext.success(json);
                        }
                    } else
                        sendErrorResponse(GlobalError.FileNotFound.value, "Files not found");
                } catch (Exception ex) {
                    sendErrorResponse(CommonError.GenericError.value, ex.getMessage());
                }
            }
        });
    }

    /**
     * UTC date text and timestamp in milliseconds for GetSystemUtcDate.
     */
    private class GetSystemUtcResponse {
        String date;
        long timestamp;

        public GetSystemUtcResponse(String date, long timestamp) {
            this.date = date;
            this.timestamp = timestamp;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * NFC support and state for GetNfcInfo.
     */
    private class GetNfcInfoResponse {
        boolean supported;
        boolean enabled;

        public GetNfcInfoResponse(boolean supported, boolean enabled) {
            this.supported = supported;
            this.enabled = enabled;
        }

        public boolean isSupported() {
            return supported;
        }

        public void setSupported(boolean supported) {
            this.supported = supported;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Local date and time parts for GetDeviceInfo; month is Calendar's zero-based month.
     */
    class DeviceInfoDateTimeResponse {
        int month;
        int year;
        int day;
        int hour;
        int minute;
        int second;

        public DeviceInfoDateTimeResponse(int day, int month, int year, int hour, int minute, int second) {
            this.month = month;
            this.year = year;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
        }

        public int getMonth() {
            return month;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public int getDay() {
            return day;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public int getHour() {
            return hour;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public int getMinute() {
            return minute;
        }

        public void setMinute(int minute) {
            this.minute = minute;
        }

        public int getSecond() {
            return second;
        }

        public void setSecond(int second) {
            this.second = second;
        }
    }

    /**
     * Device details serialized for GetDeviceInfo. The memory figures are the byte counts from
     * ActivityManager.MemoryInfo.
     */
    private class DeviceInfoResponse {
        private String id;
        private String model;
        private String name;
        private String systemName;
        private String systemVersion;
        private long totalStorage;
        private long freeStorage;
        private long totalMemory;
        private long memoryFree;
        private long memoryInUse;
        private long appMemoryInUse;
        private int coreVersionCode;
        private int battery;
        private String appVersion;
        private DeviceInfoDateTimeResponse dateTime;

        public DeviceInfoResponse() {

        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSystemName() {
            return systemName;
        }

        public void setSystemName(String systemName) {
            this.systemName = systemName;
        }

        public String getSystemVersion() {
            return systemVersion;
        }

        public void setSystemVersion(String systemVersion) {
            this.systemVersion = systemVersion;
        }

        public long getFreeStorage() {
            return freeStorage;
        }

        public void setFreeStorage(long freeStorage) {
            this.freeStorage = freeStorage;
        }

        public long getTotalStorage() {
            return totalStorage;
        }

        public void setTotalStorage(long totalStorage) {
            this.totalStorage = totalStorage;
        }

        public long getTotalMemory() {
            return totalMemory;
        }

        public void setTotalMemory(long totalMemory) {
            this.totalMemory = totalMemory;
        }

        public long getMemoryFree() {
            return memoryFree;
        }

        public void setMemoryFree(long memoryFree) {
            this.memoryFree = memoryFree;
        }

        public long getMemoryInUse() {
            return memoryInUse;
        }

        public void setMemoryInUse(long memoryInUse) {
            this.memoryInUse = memoryInUse;
        }

        public long getAppMemoryInUse() {
            return appMemoryInUse;
        }

        public void setAppMemoryInUse(long appMemoryInUse) {
            this.appMemoryInUse = appMemoryInUse;
        }

        public int getBattery() {
            return battery;
        }

        public void setBattery(int battery) {
            this.battery = battery;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public DeviceInfoDateTimeResponse getDateTime() {
            return dateTime;
        }

        public void setDateTime(DeviceInfoDateTimeResponse dateTime) {
            this.dateTime = dateTime;
        }

        public int getCoreVersionCode() {
            return coreVersionCode;
        }

        public void setCoreVersionCode(int coreVersionCode) {
            this.coreVersionCode = coreVersionCode;
        }
    }

    /**
     * Request from GoToApp: the application alias and an optional screen name, given without
     * ".html".
     */
    private class GoToAppRequest {
        private String alias;
        private String screen;

        public GoToAppRequest(String alias, String screen){
            this.alias = alias;
            this.screen = screen;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getScreen() {
            return screen;
        }

        public void setScreen(String screen) {
            this.screen = screen;
        }
    }

    /**
     * Error codes, 100 to 105, sent to JavaScript through generateError and sendErrorResponse.
     */
    enum GlobalError {
        ApplicationNotFound(100),
        ActionNotSupported(101),
        ResourceTypeNotSupported(102),
        ResourceNotFound(103),
        FileNotFound(104),
        FileNotSupported(105)
        ;
        private int value;

        private GlobalError(int value) {
            this.value = value;
        }
    }

    /**
     * Builds the file path of a screen in an application's directory. With no screen named, it
     * uses the first layout screen marked main, or the first screen when none is marked. ".html"
     * is appended, so application 12 with main screen Home gives the directory of 12 followed by
     * "Home.html".
     */
    private String getHtmlUrl(long idApplication, LayoutDefinition layout, String screen){
        String htmlUrl = null;
        if(TextUtils.isEmpty(screen)){
            ArrayList<LayoutScreen> screens = layout.getScreens();
            int position = 0;
            for( int i = 0; i < screens.size(); i++){
                if(screens.get(i).isMain()){
                    position = i;
                    break;
                }
            }
            if(position >= 0){
                htmlUrl = Path.getApplicationDir(String.valueOf(idApplication)).trim() + screens.get(position).getName().concat(".html");
            }
        } else {
            htmlUrl = Path.getApplicationDir(String.valueOf(idApplication)).trim() + screen.concat(".html");
        }
        return htmlUrl;
    }

    /**
     * Builds the error object {errorCode, errorMessage} for LaunchApp and LaunchAction. A
     * JSONException is ignored, and the object is returned as far as it was filled.
     */
    private JSONObject generateError(GlobalError globalError, String errorMessage) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("errorCode", globalError.value);
            jsonObject.put("errorMessage", errorMessage);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Request from InyectToken: the header name for the token and the URLs it applies to.
     */
    private class InyectTokenRequest {
        private String tokenHeader;
        private String [] matchUrls;

        public InyectTokenRequest(String tokenHeader, String[] matchUrls){
            this.tokenHeader = tokenHeader;
            this.matchUrls = matchUrls;
        }

        public String getTokenHeader() {
            return tokenHeader;
        }

        public String[] getMatchUrls() {
            return matchUrls;
        }
    }

    /**
     * Sets up token injection for requests the page makes. From Android O, when the view's client
     * is exactly MySystemWebViewClient, its header and URLs are updated in place. Otherwise a new
     * MySystemWebViewClient is installed on Cordova's engine with a PayloadRecorder, which is also
     * exposed to JavaScript as "payloadRecorder". That client takes its token from Global._Token
     * and logs renewal failures instead of throwing them.
     */
    private void configureWebViewForJsWebRequests(WebView webView, String tokenHeader, String[] matchUrls){

        tokenHeader = tokenHeader == null ? "": tokenHeader;
        matchUrls = matchUrls == null ? new String[0]: matchUrls;

        // The version test comes first because WebView.getWebViewClient exists only from Android
        // O, and && stops before the call on older versions. Class names are compared, so a
        // subclass of MySystemWebViewClient is replaced rather than updated.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && webView.getWebViewClient().getClass().getName().equals(MySystemWebViewClient.class.getName()) ){
            MySystemWebViewClient myClient = ((MySystemWebViewClient) webView.getWebViewClient());
            myClient.setTokenHeader(tokenHeader);
            myClient.setMatchUrls(matchUrls);
        } else {
            PayloadRecorder payloadRecorder = new PayloadRecorder();
            webView.setWebViewClient(new MySystemWebViewClient((SystemWebViewEngine) this.webView.getEngine(), payloadRecorder, new ITokenInyector() {
                @Override
                public String getToken() {
                    return Global._Token.getToken();
                }

                @Override
                public void renewToken() {
                    try {
                        ServiceManager.renewToken();
                    } catch (Exception ex){
                        AMPLogManager.error(Global.getStackTraceLog("Renovación de token", ex));
                    }
                }
            }, tokenHeader, matchUrls));
            webView.addJavascriptInterface(payloadRecorder, "payloadRecorder");
        }
    }

}
