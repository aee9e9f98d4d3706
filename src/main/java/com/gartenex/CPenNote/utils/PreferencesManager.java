/*
 * Keeps the app's settings in one private SharedPreferences file behind a single shared instance,
 * with a typed setter and getter for each setting. Callers get the instance from getInstance,
 * which must receive a Context on its first call because that call opens the file. Each setter
 * opens an editor, writes one key and commits it at once. Each getter returns the stored value, or
 * a fixed default when the key has never been written.
 */
package com.gartenex.CPenNote.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    /**
     * The one store that every getter and setter reads and writes. It is set once, in the
     * constructor.
     */
    private SharedPreferences sharedPreferences;
    /**
     * This name is public, so other code can open the same file and see these same keys.
     */
    public static final String SHARED_PREFERENCES_NAME = "SWIPE_LIST_VIEW_SAMPLE_PREFERENCES";
    /**
     * Each constant is the key for one setting. If a value is renamed, data saved under the old
     * key is no longer found, and the getter falls back to its default.
     */
    private static final String SHARED_PREFERENCES_SWIPE_MODE = "SHARED_PREFERENCES_SWIPE_MODE";
    private static final String SHARED_PREFERENCES_OFFSET_RIGHT = "SHARED_PREFERENCES_OFFSET_RIGHT";
    private static final String SHARED_PREFERENCES_SHOW_ABOUT = "SHARED_PREFERENCES_SHOW_ABOUT";
    private static final String SHARED_PREFERENCES_TRANSLATE_FROM = "SHARED_PREFERENCES_TRANSLATE_FROM";
    private static final String SHARED_PREFERENCES_TRANSLATE_TO = "SHARED_PREFERENCES_TRANSLATE_TO";
    private static final String SHARED_PREFERENCES_TTS_AUTO_SPEAK = "SHARED_PREFERENCES_TTS_AUTO_SPEAK";
    private static final String SHARED_PREFERENCES_OCR_LANGUAGE = "SHARED_PREFERENCES_OCR_LANGUAGE";
    /**
     * The OCR language is kept twice, as a string under one key and as an int under this one. The
     * two setters write on their own, so nothing in this class keeps the values in step. Both
     * default to 15.
     */
    private static final String SHARED_PREFERENCES_OCR_LANGUAGE_INT = "SHARED_PREFERENCES_OCR_LANGUAGE_INT";
    private static final String SHARED_PREFERENCES_PEN_BUTTON_FUNC = "SHARED_PREFERENCES_PEN_BUTTON_FUNC";
    private static final String SHARED_PREFERENCES_FONT_SIZE = "SHARED_PREFERENCES_FONT_SIZE";
    private static final String SHARED_PREFERENCES_NOTE_CURSOR_POS ="SHARED_PREFERENCES_NOTE_CURSOR_POS";

    /**
     * Created lazily on the first getInstance call and shared by all later callers.
     */
    static private PreferencesManager preferencesManager = null;

    /**
     * Private, so the only way to get an instance is through getInstance.
     */
    private PreferencesManager(Context context) {
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the Context from the first call is used. Later calls return the existing instance and
     * ignore their argument.
     */
    public static PreferencesManager getInstance(Context context) {
        if(preferencesManager == null) {
            preferencesManager = new PreferencesManager(context);
        }
        return preferencesManager;
    }

    public void setSwipeMode(int swipeMode) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SHARED_PREFERENCES_SWIPE_MODE, swipeMode);
        // commit writes to storage before it returns. Its boolean success result is discarded
        // here, as in every setter.
        editor.commit();
    }

    public int getSwipeMode() {
        // Returns 2 until a swipe mode has been stored.
        return sharedPreferences.getInt(SHARED_PREFERENCES_SWIPE_MODE, 2);
    }

    public void setSwipeOffsetRight(float swipeOffsetRight) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(SHARED_PREFERENCES_OFFSET_RIGHT, swipeOffsetRight);
        editor.commit();
    }

    public float getSwipeOffsetRight() {
        // Returns 100.0f when no offset has been saved.
        return sharedPreferences.getFloat(SHARED_PREFERENCES_OFFSET_RIGHT, 100.0f);
    }

    public void setShowAbout(boolean showAbout) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHARED_PREFERENCES_SHOW_ABOUT,showAbout);
        editor.commit();
    }

    public boolean getShowAbout() {
        // Defaults to true, so this reads as true until setShowAbout(false) is stored.
        return sharedPreferences.getBoolean(SHARED_PREFERENCES_SHOW_ABOUT, true);
    }

    public void setTranslateFromLanguage(String language) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SHARED_PREFERENCES_TRANSLATE_FROM, language);
        editor.commit();
    }

    public String getTranslateFromLanguage() {
        // Both translate languages default to the string "ENGLISH".
        return sharedPreferences.getString(SHARED_PREFERENCES_TRANSLATE_FROM, "ENGLISH");
    }

    public void setTranslateToLanguage(String language) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SHARED_PREFERENCES_TRANSLATE_TO, language);
        editor.commit();
    }

    public String getTranslateToLanguage() {
        return sharedPreferences.getString(SHARED_PREFERENCES_TRANSLATE_TO, "ENGLISH");
    }

    /**
     * putBoolean takes a primitive boolean, so passing null here throws a NullPointerException
     * when the value is unboxed.
     */
    public void setTTSAutoSpeak(Boolean state) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHARED_PREFERENCES_TTS_AUTO_SPEAK, state);
        editor.commit();
    }

    public Boolean getTTSAutoSpeak() {
        return sharedPreferences.getBoolean(SHARED_PREFERENCES_TTS_AUTO_SPEAK, false);
    }

    /**
     * Set OCR language
     */
    public void setOCRLanguage(String language) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SHARED_PREFERENCES_OCR_LANGUAGE, language);
        editor.commit();
    }

    /**
     *  Get OCR language
     */
    public String getOCRLanguage() {
        // The string default "15" matches the int default in getOCRLanguageInt.
        return sharedPreferences.getString(SHARED_PREFERENCES_OCR_LANGUAGE, "15");
    }

    /**
     * Set OCR language Int
     */
    public void setOCRLanguageInt(int language) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SHARED_PREFERENCES_OCR_LANGUAGE_INT,language);
        editor.commit();
    }

    /**
     * Get OCR language Int
     */
    public int getOCRLanguageInt() {
        return sharedPreferences.getInt(SHARED_PREFERENCES_OCR_LANGUAGE_INT, 15);
    }

    /**
     * Get OCR language key
     */
    public String getOCRLanguageKey() {
        // Reads the literal key "ocr_lang", which no setter in this class writes. It returns "15"
        // unless other code has stored a value under that key in this file.
        return sharedPreferences.getString("ocr_lang", "15");
    }

    /**
     * Set Pen Button function
     */
    public void setPenButtonFunction(String function) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SHARED_PREFERENCES_PEN_BUTTON_FUNC, function);
        editor.commit();
    }

    /**
     * Get Pen Button function
     */
    public String getPenButtonFunction() {
        // Defaults to "nothing" when no function has been chosen.
        return sharedPreferences.getString(SHARED_PREFERENCES_PEN_BUTTON_FUNC,"nothing");
    }

    /**
     * Set Font size
     */
    public void setFontSize(float size){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(SHARED_PREFERENCES_FONT_SIZE,size);
        editor.commit();
    }

    /**
     * Get font size
     */
    public float getFontSize(){
        // The int literal 14 widens to 14.0f as the default size.
        return sharedPreferences.getFloat(SHARED_PREFERENCES_FONT_SIZE,14);
    }

    /**
     * Setting new cursor pos
     */
    public void setCursorPos(int cursorPos){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SHARED_PREFERENCES_NOTE_CURSOR_POS,cursorPos);
        editor.commit();
    }

    /**
     * Get the cursor position of last note edit or view
     */
    public int getCursorPos(){
        // Defaults to 0, the start of the text.
        return sharedPreferences.getInt(SHARED_PREFERENCES_NOTE_CURSOR_POS, 0);
    }
}
