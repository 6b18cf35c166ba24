/*
 * Unchecked exception whose message carries errorCode and cause, with a fixed "Server error"
 * Throwable attached as its cause.
 */
package com.dalretro.network.exception;

/**
 * 服务器返回异常
 */
public class ServerResponseException extends RuntimeException {
    public ServerResponseException(int errorCode, String cause) {
        super("服务器响应失败，错误码：" + errorCode + "，错误原因" + cause, new Throwable("Server error"));
    }
}
