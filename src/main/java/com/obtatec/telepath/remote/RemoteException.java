/*
 * Checked exception carrying an int code that is either an HTTP status (403, 408, 500, 503) or a
 * local code: 599 for request data, 1000 for reply data, 2000 for network, and -1 for unknown. The
 * public constructor derives the message from the code, and the package-private ones take a custom
 * message or a cause. inDefinitiveError tells HttpClientHelper which reply status codes are thrown
 * under their own value.
 */
package com.obtatec.telepath.remote;

/**
 * 服务器请求异常基类,用于统一服务器接口异常处理
 */
public class RemoteException extends Exception {

	private static final long serialVersionUID = 1L;

	public final static int 	UNKNOW = -1;
    public final static int 	INVALID_REQUEST_DATA 	= 599;		//请求数据无效
    public final static int 	TIMEOUT					= 408;		//网络超时
    public final static int 	SERVER_ERROR			= 500;		//服务器错误,后台服务器处理异常
    /**
     * A 403 reply also triggers one token refresh and one resend in
     * HttpClientHelper.executeRequest.
     */
    public final static int 	NO_PERMISSION 			= 403;		//访问权限,未登录过或者cookie过期或token过期或者请求未授权
    public final static int 	SERVICE_UNAVAILABLE 	= 503;		//服务器无法应答
    /**
     * 1000 and 2000 lie outside the HTTP status range, so they cannot be confused with a server
     * reply code.
     */
    public final static int 	INVALID_RECEIVE_DATA 	= 1000;		//返回数据无效
    public final static int 	INVALID_NEWWORK 		= 2000;		//网络无效

    /**
     * Set once in a constructor and read through getErrorCode.
     */
    private final int code;

    public RemoteException(int error) {
        // For example, new RemoteException(408) gets "network timeout!!!", and an unlisted code
        // such as 404 gets "unknow exception!!!".
        this(error, errorMessage(error));
    }

    RemoteException(int error, String message) {
        super(message);
        this.code = error;
    }

    RemoteException(int error, Throwable throwable) {
        // The message comes from the cause, as Exception(Throwable) builds it, so errorMessage is
        // not used here.
        super(throwable);
        this.code = error;
    }

    public int getErrorCode() {
        return this.code;
    }

    private static String errorMessage(int error) {
        String message;
        switch (error) {
            case NO_PERMISSION:
                message = "no permission!!!";
                break;
            case TIMEOUT:
                message = "network timeout!!!";
                break;
            case SERVER_ERROR:
                message = "server error!!!";
                break;
            case SERVICE_UNAVAILABLE:
                message = "service unavailable!!!";
                break;
            case INVALID_REQUEST_DATA:
                message = "request data is invalid!!!";
                break;
            case INVALID_RECEIVE_DATA:
                message = "recevive data is invalid!!!";
                break;
            case INVALID_NEWWORK:
                message = "invalid network!!!";
                break;
            // Covers UNKNOW and every code not listed above.
            default:
                message = "unknow exception!!!";
        }
        return message;
    }

    /**
     * True for 403, 408, 500, 503, 599 and 1000; false for 2000, -1 and anything else. For
     * example, 404 gives false, so HttpClientHelper reports it as -1.
     */
    static boolean inDefinitiveError(int error) {
        boolean definitiveError = false;
        switch (error) {
            case NO_PERMISSION:
            case TIMEOUT:
            case SERVER_ERROR:
            case SERVICE_UNAVAILABLE:
            case INVALID_REQUEST_DATA:
            case INVALID_RECEIVE_DATA:
                definitiveError = true;
        }
        return definitiveError;
    }
}
