package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol;

/**
 * Stand-in for the protocol stack's event: its name and its parameters as JSON text.
 */
public class EventInfo {

    private final String name;
    private final String json;

    public EventInfo(String name, String json) {
        this.name = name;
        this.json = json;
    }

    public String getName() {
        return name;
    }

    public String getJson() {
        return json;
    }
}
