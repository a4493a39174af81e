package jp.co.talvito.callback;

import java.util.ArrayList;

/** Stand-in for the TEC SDK's callback of the same name. */
public interface FrequencyCallback {
    void onCallback(int channel, ArrayList<Integer> channelList, int resultCode, int resultCodeExtended);
}
