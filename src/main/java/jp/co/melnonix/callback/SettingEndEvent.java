package jp.co.melnonix.callback;

/**
 * Told once the reader is set up for a search.
 */
public interface SettingEndEvent {

    void settingEndEvent();
}
