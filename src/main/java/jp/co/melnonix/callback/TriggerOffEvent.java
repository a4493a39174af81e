/*
 * Callback with no arguments that MelnoNix's search methods take as a trigger-off handler.
 */
package jp.co.melnonix.callback;

public interface TriggerOffEvent {

    void triggerOffEvent();
}
