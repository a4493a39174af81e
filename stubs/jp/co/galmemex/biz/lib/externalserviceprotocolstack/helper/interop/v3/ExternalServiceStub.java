package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3;

import android.content.Context;
import android.os.Binder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.FunctionStore;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;

/**
 * Stand-in for the protocol stack's service side (version 3): the binder that a service returns
 * from onBind. The client hands over its handshake (protocol version, hello parameters, and the
 * Client that takes events and reverse calls), then calls the service's functions by name.
 */
public class ExternalServiceStub extends Binder {

    /** Called when a client's handshake arrives. */
    public interface OnHandshakingListener {
        void onHandshaking();
    }

    /** The client app's side: where events and reverse calls go. */
    public interface Client {
        void onEvent(String name, String json);

        Object onReverseInvoke(String name, Map<String, Object> params);
    }

    public static class Builder {
        private final Context context;
        private String serviceName;
        private OnHandshakingListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setServiceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public Builder setOnHandshakingListener(OnHandshakingListener listener) {
            this.listener = listener;
            return this;
        }

        public ExternalServiceStub build() {
            return new ExternalServiceStub(this);
        }
    }

    private final Context context;
    private final String serviceName;
    private final OnHandshakingListener listener;
    private final FunctionStore functionStore = new FunctionStore();
    private int usingProtocolVersion;
    private JSONArray helloParams;
    private volatile Client client;

    private ExternalServiceStub(Builder builder) {
        context = builder.context;
        serviceName = builder.serviceName;
        listener = builder.listener;
    }

    public Context getContext() {
        return context;
    }

    public FunctionStore getFunctionStore() {
        return functionStore;
    }

    public int getUsingProtocolVersion() {
        return usingProtocolVersion;
    }

    public JSONArray getHelloParams() {
        return helloParams;
    }

    /** The client's handshake: it is then connected, and the service's listener runs. */
    public void handshake(int protocolVersion, JSONArray hello, Client client) {
        usingProtocolVersion = protocolVersion;
        helloParams = hello;
        this.client = client;
        if (listener != null) listener.onHandshaking();
    }

    /** A client's call of a function of this service ({@link FunctionStore#invoke}). */
    public Object invoke(String function, JSONArray args) throws Exception {
        if (client == null) throw new IllegalStateException(serviceName + ": no handshake");
        return functionStore.invoke(function, args);
    }

    public void postEvent(String name, Map<String, Object> params) {
        postEvent(new EventInfo(name, new JSONObject(params).toString()));
    }

    public void postEvent(EventInfo info) {
        Client receiver = client;
        if (receiver != null) receiver.onEvent(info.getName(), info.getJson());
    }

    /** Calls into the client; null when no client is connected. */
    public Object reverseInvoke(String name, Map<String, Object> params) {
        Client receiver = client;
        return receiver == null ? null : receiver.onReverseInvoke(name, params);
    }

    /** Drops the client: no more events or reverse calls reach it. */
    public void dispose() {
        client = null;
    }
}
