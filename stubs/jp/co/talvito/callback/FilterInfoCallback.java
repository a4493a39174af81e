package jp.co.talvito.callback;

/** Stand-in for the TEC SDK's callback of the same name; only AbstractDevice names it. */
public interface FilterInfoCallback {
}
