package jp.co.talvito.callback;

import java.util.HashMap;

import jp.co.talvito.model.TagPack;

/** Stand-in for the TEC SDK's callback of the same name. */
public interface ResultTagCallback {
    void onCallback(int resultCode, int resultCodeExtended, HashMap<String, TagPack> tagList);
}
