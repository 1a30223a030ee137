/*
 * Typed result callback: onSuccess gets the parsed value, onFailure gets an error code.
 */
package cn.garlefen.mysmartdemo.http.interfaces;

/**
 * 门铃服务器请求结果回调(主线程)
 */
public interface HttpCallBackListener<T> {
    void onSuccess(T t);

    void onFailure(String errorCode);
}
