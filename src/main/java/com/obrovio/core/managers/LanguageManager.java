/*
 * Holds the current language and its translated texts in static fields shared by the whole
 * process. loadLanguages scans numbered subfolders of the language folder, reads each language.xml
 * into a LanguageConfig and records id-to-code pairs in mCodes. It also builds mLanguageConfigList
 * and loads texts for the requested id, or for the device language when given -1. Texts come from
 * the base file first and are then overlaid by a client file with the same id. loadLanguages must
 * run before the getters, since getId, getName and the other config getters dereference
 * mLanguageConfig.
 */
package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.data.configuration.LanguageConfig;
import com.obrovio.core.data.configuration.LanguageParam;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.utils.LocaleHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class LanguageManager {
    static final String CORE_UI_NAMESPACE = "coreui.";
    /**
     * Fallback id used when the device locale matches no scanned language code.
     */
    public static long DEFAULT_LANGUAGE_ID = 1;
    /**
     * Null until some texts are loaded; getText then returns the key itself.
     */
    static Hashtable<String, String> mTexts;

    static LanguageConfig mLanguageConfig;
    static final String LANGUAGE_FILENAME = "language.xml";
    /**
     * Rebuilt on each loadLanguages call from the languages found by that scan.
     */
    static Hashtable<Long, String> mCodes;
    /**
     * Kept in ascending id order, with each config's text params removed.
     */
    static ArrayList<LanguageConfig> mLanguageConfigList;

    public static long getId() {
        return mLanguageConfig.getId();
    }

    public static String getName() {
        return mLanguageConfig.getName();
    }

    public static String getDateTimeMask() {
        return mLanguageConfig.getDateTimeMask();
    }

    public static String getDateTimeRegex() {
        return mLanguageConfig.getDateTimeRegex();
    }

    public static String getDecimalSeparator() {
        return mLanguageConfig.getDecimalSeparator();
    }

    public static String getDecimalRegex() {
        return mLanguageConfig.getDecimalRegex();
    }

    /**
     * A missing key returns the key as its own text; the catch covers mTexts being null before any
     * load.
     */
    public static String getText(String key) {
        String value;
        try {
            value = mTexts.get(key);
            if (value != null) {
                return value;
            }
        } catch (Exception ex) {
            return key;
        }
        return key;
    }

    /**
     * Falls back to "es_ES" when the current id has no recorded code, for example when no language
     * was loaded.
     */
    public static String getCode() {
        String code;
        code = mCodes.get(getId());
        if (code != null) {
            return code;
        }
        return "es_ES";
    }

    /**
     * "es_ES" yields "es": everything before the first underscore.
     */
    public static String getLang() {
        String lang = getCode();
        lang = lang.substring(0, lang.indexOf("_"));
        return lang;
    }

    public static String getCoreUiNamespace() {
        return CORE_UI_NAMESPACE;
    }

    /**
     * Passes -1 so that loadLanguages(long) picks the device language after its scan has filled
     * mCodes.
     */
    public static void loadLanguages() {
        long languageId = -1;
        loadLanguages(languageId);
    }

    /**
     * A non-numeric id becomes -1, which selects the device language.
     */
    public static void loadLanguages(final String languageId) {
        long id;
        try {
            id = Long.parseLong(languageId);
        } catch (NumberFormatException ex) {
            id = -1;
        }

        loadLanguages(id);
    }

    /**
     * Resets codes, texts and the current config, then rebuilds them from disk. The requested id
     * is loaded during the scan; -1 is resolved only after mCodes is complete.
     */
    public static void loadLanguages(long languageId0) {
        File languageDir;
        long languageId;

        initializeCodes();
        clearTexts();
        // A blank config replaces the previous one, so a request for an id that is not found
        // leaves no old language current.
        mLanguageConfig = new LanguageConfig();

        try {
            languageDir = new File(Path.getLanguageDir());
            if (languageDir.exists() && languageDir.isDirectory()) {
                File[] dirs = languageDir.listFiles();
                orderByLangId(dirs);
                mLanguageConfigList = new ArrayList<LanguageConfig>();

                for (File dir : dirs) {
                    try {
                        // Entries whose names are not numbers, such as stray files, are skipped.
                        languageId = Long.parseLong(dir.getName());
                    } catch (NumberFormatException ex) {
                        continue;
                    }

                    if (dir.isDirectory()) {
                        LanguageConfig aux = getLanguageConfig(languageId);
                        if (aux != null) {
                            // A config whose id reads -1 is neither recorded nor listed.
                            if (aux.getId() != -1) {
                                if (aux.getCode() != null) {
                                    if (aux.getCode().length() > 0) {
                                        mCodes.put(aux.getId(), aux.getCode());
                                    }
                                }

                                // The requested language is loaded here, while its params still
                                // hold the texts; loadTexts empties them afterwards.
                                if (languageId == languageId0) {
                                    loadLanguage(aux, languageId);
                                }

                                // List entries drop their params, so only names, ids and format
                                // settings stay in memory.
                                if (aux.getParams() != null) {
                                    aux.getParams().clear();
                                    aux.setParams(null);
                                }

                                mLanguageConfigList.add(aux);
                            }
                        }
                    }
                }
            }

            if (languageId0 == -1) {
                // The config is read from file again because the list copies have no params left.
                loadLanguage(getDeviceLanguage(DEFAULT_LANGUAGE_ID));
            }
        } catch (IOException ex) {
            AMPLogManager.warn(ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    private static void loadLanguage(long languageId) throws IOException {
        LanguageConfig languageConfig = getLanguageConfig(languageId);
        loadLanguage(languageConfig, languageId);
    }

    private static void loadLanguage(LanguageConfig languageConfig, long languageId) throws
                                                                                     IOException {
        // Base texts go in first so that client texts with the same keys overwrite them.
        // mLanguageConfig takes only the base config, never the client one.
        if (languageConfig != null && languageConfig.getId() != -1) {
            loadTexts(languageConfig);
            mLanguageConfig = languageConfig;
            mLanguageConfig.setParams(null);
        }
        // Client overrides live in the client folder as <id>.xml and are applied even when no base
        // config was found.
        languageConfig = getCustomerLanguageConfig(languageId);
        if (languageConfig != null && languageConfig.getId() != -1) {
            loadTexts(languageConfig);
        }
    }

    /**
     * The same name filter as getLanguagesIds keeps the two arrays aligned index for index.
     */
    public static String[] getLanguagesNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (LanguageConfig item : mLanguageConfigList) {
            if (item.getName() != null) {
                names.add(item.getName());
            }
        }
        String[] array = new String[names.size()];
        names.toArray(array);
        return array;
    }

    public static String[] getLanguagesIds() {
        ArrayList<String> names = new ArrayList<String>();
        for (LanguageConfig item : mLanguageConfigList) {
            if (item.getName() != null) {
                names.add(String.valueOf(item.getId()));
            }
        }
        String[] array = new String[names.size()];
        names.toArray(array);
        return array;
    }

    /**
     * Switches only the current config; mTexts keeps the previously loaded texts. An id not in the
     * list leaves the config unchanged, and the last match wins if ids repeat.
     */
    public static void setLanguage(String languageId) {
        long languageId0 = Long.parseLong(languageId);
        for (LanguageConfig item : mLanguageConfigList) {
            if (item.getId() == languageId0) {
                mLanguageConfig = item;
            }
        }
    }

    /**
     * Selects keys that contain the namespace anywhere, not only as a prefix; returns null when no
     * texts are loaded.
     */
    public static HashMap<String, String> getDictionaryForCoreUi() {
        if (mTexts != null) {
            HashMap<String, String> temp = new HashMap<String, String>();
            for (Map.Entry<String, String> object : mTexts.entrySet()) {
                if (object.getKey().contains(CORE_UI_NAMESPACE)) {
                    temp.put(object.getKey(), object.getValue());
                }
            }
            return temp;
        }

        return null;
    }

    public static void setLocale(Context context, String language) {
        LocaleHelper.setLocale(context, language);
    }

    /**
     * Turns each two-character backslash-n sequence into a real newline and empties the params
     * list once copied.
     */
    private static void loadTexts(LanguageConfig languageConfig) {
        if (languageConfig.getParams() != null) {
            if (mTexts == null) {
                mTexts = new Hashtable<String, String>();
            }
            for (LanguageParam param : languageConfig.getParams()) {
                mTexts.put(param.getKey(), param.getValue().replace("\\n", "\n"));
            }

            languageConfig.getParams().clear();
        }
    }

    private static void clearTexts() {
        mTexts = null;
    }

    private static void initializeCodes() {
        mCodes = new Hashtable<Long, String>();
    }

    private static LanguageConfig getLanguageConfig(long languageId) throws IOException {

        // Locale.ENGLISH keeps the id in ASCII digits, giving <languageDir>/<id>/language.xml.
        String filename = String.format(Locale.ENGLISH, "%s/%d/%s", Path.getLanguageDir(),
                                        languageId, LANGUAGE_FILENAME);
        File file = new File(filename);
        if (file.exists()) {
            LanguageConfig languageConfig = new LanguageConfig();
            FilesManager.loadObjectFromFile(filename, languageConfig);
            return languageConfig;
        }

        return null;
    }

    private static LanguageConfig getCustomerLanguageConfig(long languageId) throws IOException {

        String filename = String.format(Locale.ENGLISH, "%s/%d.xml", Global.getClientDir(),
                                        languageId);

        File file = new File(filename);
        if (file.exists()) {
            LanguageConfig languageConfig = new LanguageConfig();
            FilesManager.loadObjectFromFile(filename, languageConfig);
            return languageConfig;
        }

        return null;
    }

    /**
     * Needs a case-insensitive match of the whole code, such as en_US; Hashtable order decides
     * which id wins when codes repeat.
     */
    private static long getLanguageIdByCode(String languageCode, long defaultValue) {
        long languageId = defaultValue;
        String code;
        for (Map.Entry<Long, String> entry : mCodes.entrySet()) {
            code = entry.getValue();
            if (code.toLowerCase().equals(languageCode.toLowerCase())) {
                languageId = entry.getKey();
                break;
            }
        }

        return languageId;
    }

    /**
     * Compares only the part before the underscore, so "en" matches a stored "en_GB".
     */
    public static long getLanguageIdByLanguage(String locale, long defaultValue) {
        long languageId = defaultValue;
        String language;
        for (Map.Entry<Long, String> entry : mCodes.entrySet()) {
            language = entry.getValue();
            language = language.substring(0, language.indexOf("_"));
            if (language.toLowerCase().equals(locale.toLowerCase())) {
                languageId = entry.getKey();
                break;
            }
        }

        return languageId;
    }

    /**
     * Tries the full locale code first, then the language alone, and falls back to
     * defaultLanguageId.
     */
    private static long getDeviceLanguage(long defaultLanguageId) {
        long languageId = -1;
        Locale dl = Locale.getDefault();
        languageId = getLanguageIdByCode(dl.toString(), languageId);
        if (languageId == -1) {
            languageId = getLanguageIdByLanguage(dl.getLanguage(), defaultLanguageId);
        }

        return languageId;
    }

    /**
     * Sorts in place by numeric folder name; pairs with a non-numeric name compare as equal.
     */
    private static void orderByLangId(File[] langDirs) {
        Arrays.sort(langDirs, new Comparator<File>() {
            public int compare(File dir0, File dir1) {
                int langId0, langId1;
                try {
                    langId0 = Integer.parseInt(dir0.getName());
                    langId1 = Integer.parseInt(dir1.getName());
                } catch (Exception ex) {
                    return 0;
                }

                if (langId0 > langId1) {
                    return 1;
                }
                return -1;
            }
        });
    }
}
