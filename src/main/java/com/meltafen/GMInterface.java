/*
 * Collects the callback interfaces the SDK uses to return results; each one is a listener with one
 * or two methods.
 */
package com.meltafen;

/**
 * <p>SDK回调接口集合</p>
 */
public class GMInterface {

    public interface AppConfigCallback {
        void OnSuccess();

        void OnError();
    }

    public interface HttpCallback {
        /**
         * success is true only for HTTP 200, and msg holds the response body or the exception
         * text; comm calls this on its worker thread.
         */
        void Result(boolean success, String msg);
    }

    public interface LoginCallback {
        void onSuccess(String userId, String userSign, EnumDT.ENUserType type);
    }

    public interface PrivacyCallback {
        void Agree();
    }

    public interface onResult {
        void onSuccess(int code, Object result);

        void onError(int code, String msg);
    }

    public interface WelcomeCallback {
        void onAction(String actionTag);
    }

    public interface MainThreadCallback {
        /**
         * comm.postMainThread calls this on the main looper.
         */
        void run();
    }

    public interface SDKBrowserCallback {
        void onClose();
    }

    public interface PayCallback {
        void onSuccess(String orderSN);

        void onError(String msg);
    }

    public interface OnShareListener {
        void run(boolean success);
    }

    public interface AdIdCallback {
        void onResult(String adId);
    }

    public interface UserListCallback {
        void onSuccess(String userName, String password);
    }

    public interface RegisterCallback {
        void onSuccess(String userName, String password);
    }
}
