/*
 * Callback with no arguments that MelnoNix's search methods take as a trigger-on handler.
 */
package jp.co.melnonix.callback;

public interface TriggerOnEvent {

    void triggerOnEvent();
}
