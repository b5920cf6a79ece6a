/*
 * Static HTTP helper that sends GET and POST requests through one lazily created, shared
 * AndroidHttpClient and maps JSON replies to typed objects with a Jackson ObjectMapper. The public
 * invoke methods build a request, add an optional Authorization header and pass it to
 * executeRequest. executeRequest runs the request and, on a 403 reply, fetches a new token and
 * sends it once more. parseResponse then checks the status and lets parseEntity read, optionally
 * gunzip, log and deserialize the body. Every failure surfaces as a RemoteException whose code
 * separates network, timeout, HTTP status and bad data; postData follows the same path but only
 * checks the status and releases the body.
 */
package com.obtatec.telepath.remote;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.obtatec.telepath.util.CommonUtil;
import com.obtatec.telepath.vos.UserInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;

/**
 * http请求帮助类
 */
public final class HttpClientHelper {

    /**
     * HttpClient连接检测超时	connectionTimeout,ms
     * */
    private static final int CONNECTION_TIME_OUT = 20 * 1000;
    /**
     * HTTP连接读/写数据的超时时间,即socket超时	soTimeout,ms
     * */
    private static final int SO_TIME_OUT = 2 * 60 * 1000;
    /**
     * Socket Buffer Size setSocketBufferSize,byte
     * */
    private static final int SOCKET_BUFFER_SIZE = 2 * 1024;

    /**
     * 用于JSON序列化/反序列化
     * */
    static final ObjectMapper mapper = new ObjectMapper();
    static {
        // Unknown JSON fields are ignored, so a reply carrying extra fields still maps onto the
        // requested type. The mapper is configured once at class load and shared by every call.
        mapper.configure(
                DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private HttpClientHelper() {

    }

    /**
     * volatile so that the double-checked initialisation in getHttpClient publishes a fully
     * configured client to other threads.
     */
    private volatile static HttpClient httpClient;

    /**
     * <b>function:</b>获取http请求客户端
     * 
     * @return HttpClient 类型的实例（或实例的子类）
     */
    private static HttpClient getHttpClient() {
        // Passes no user agent and no context; whichever call creates the client first decides
        // these settings for all later requests.
        return getHttpClient(null, null);
    }

    /**
     * <b>function:</b>获取http请求客户端
     * 
     * @param userAgent
     *            设置请求代理
     * @param context
     * @return HttpClient 类型的实例（或实例的子类）
     */
    static HttpClient getHttpClient(String userAgent, Context context) {

        // Double-checked locking on the mapper object. The outer check skips locking once the
        // client exists, and the inner check stops two threads from both creating one. The client
        // is published only once its params are set. userAgent and context matter only on the
        // first successful call.
        if (httpClient == null) {
            synchronized (mapper) {
                if (httpClient == null) {
                    // 建议使用下边这个AndroidHttpClient，直接继承超SDK中http处理模块
                    if (userAgent == null) {
                        // Default user agent when none is given.
                        userAgent = "unknow";
                    }
                    HttpClient client = AndroidHttpClient.newInstance(userAgent,
                            context);
                    // 设置连接参数
                    HttpParams httpParams = client.getParams();
                    // These params belong to the shared client and apply to every request: a
                    // 2048-byte socket buffer, a 20 000 ms connect timeout and a 120 000 ms read
                    // timeout.
                    HttpConnectionParams
                            .setSocketBufferSize(httpParams, SOCKET_BUFFER_SIZE);
                    // 设置connectionTimeout
                    HttpConnectionParams.setConnectionTimeout(httpParams,
                            CONNECTION_TIME_OUT);
                    // 设置socketTimeout
                    HttpConnectionParams
                            .setSoTimeout(httpParams, SO_TIME_OUT);
                    httpClient = client;
                }
            }
        }

        return httpClient;
    }

    /**
     * If the entity isn't consumed, the underlying connection cannot be safely
     * reused.
     * 
     * @param entity
     */
    private static void consume(HttpEntity entity) {
        // A null entity means there is no body and nothing to release.
        if (entity == null) {
            return;
        }
        // Closing the content stream of a streaming entity hands the connection back to the client
        // for reuse. Close errors are swallowed so cleanup never hides the error being reported.
        if (entity.isStreaming()) {
            InputStream instream;
            try {
                instream = entity.getContent();
                if (instream != null) {
                    instream.close();
                }
            } catch (Throwable e) {
                // 关闭失败时忽略
            }
        }
    }

    /**
     * <b>function:</b>将应答实体转换为指定类对象
     * 
     * @param entity
     *            应答体实体类型
     * @param charset
     *            实体内容字符编码
     * @param jt
     *            java bind json的类型信息
     * @return T 类型实例
     * @throws RemoteException
     */
    private static <X> X parseEntity(HttpEntity entity, String charset,
            JavaType jt) throws RemoteException {
        // Only streaming entities are read; any other entity is reported as INVALID_RECEIVE_DATA.
        if (!entity.isStreaming()) {
            // 'Only streaming entities are supported.'
            throw new RemoteException(RemoteException.INVALID_RECEIVE_DATA);
        }
        // 获取服务器响应流并转化
        // 判断应答实体是否采用gzip编码，如果是，就对其解压缩。
        boolean gzip = false;
        Header contentEncoding = entity.getContentEncoding();
        if (contentEncoding != null) {
            // This is a case-insensitive substring test, so values such as "GZIP" or "x-gzip" also
            // switch on decompression.
            gzip = contentEncoding.getValue().toLowerCase().indexOf("gzip") != -1;
        }

        BufferedReader br;
        String line;
        StringBuffer sb = new StringBuffer();
        X obj = null;

        try {

            if (gzip) {
                // The GZIPInputStream uses the same 2048-byte buffer size as the socket.
                br = new BufferedReader(new InputStreamReader(
                        new GZIPInputStream(entity.getContent(),
                                SOCKET_BUFFER_SIZE), charset));
            } else {
                br = new BufferedReader(new InputStreamReader(
                        entity.getContent(), charset));
            }
            // readLine strips line terminators, so a multi-line body is joined into a single
            // string before parsing.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            String content = sb.toString();
            Log.i("TelePath", "Response Content: " + content);

            // "".endsWith(x) is true only when x is empty, so an empty body is rejected as
            // INVALID_RECEIVE_DATA. That exception is not an IOException, so the catches below let
            // it pass, while finally still releases the entity.
            if("".endsWith(content)){
                throw new RemoteException(RemoteException.INVALID_RECEIVE_DATA);
            }
            // 将得到的JSON格式文本转换为指定的可读类型
            obj = mapper.readValue(content, jt);

        } catch (JsonParseException e) {
            // 数据异常,返回数据无效
            throw new RemoteException(RemoteException.INVALID_RECEIVE_DATA);
        } catch (JsonMappingException e) {
            // 数据异常,返回数据无效
            throw new RemoteException(RemoteException.INVALID_RECEIVE_DATA);
        } catch (java.net.SocketTimeoutException e) {
            // 网络超时
            throw new RemoteException(RemoteException.TIMEOUT);
        } catch (IOException e) {
            // 网络接收数据流异常
            throw new RemoteException(RemoteException.INVALID_NEWWORK);
        } finally {
            // In finally so the connection is released on success and on every error path.
            consume(entity);
        }

        return obj;

    }

    /**
     * <b>function:</b>将应答报文回归到指定类型
     * 
     * @param resp
     *            应答报文类型
     * @param charset
     *            应答默认字符编码
     * @param jt
     *            应答回归的类型
     * @return T 类型
     * @throws RemoteException
     *             RemoteException 返回异常
     */
    private static <X> X parseResponse(HttpResponse resp, String charset,
            JavaType jt) throws RemoteException {
        X obj = null;
        // A null response gives a null result without any exception.
        if (resp != null) {
            // 检查http应答代码
            int statusCode = resp.getStatusLine().getStatusCode();
            Log.i("TelePath", "response status code：" + statusCode);
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // takes the error branch.
            if (statusCode != 200) {
                // For codes accepted by inDefinitiveError, the body is logged and the exception
                // carries the status itself. Any other code, for example 404, becomes code -1 with
                // the message "unknow response code".
                if (RemoteException.inDefinitiveError(statusCode)) {
                    HttpEntity entity = resp.getEntity();
                    if (entity != null) {
                        String error;
                        try {
                            // EntityUtils.toString reads the whole body, which also frees the
                            // connection.
                            error = EntityUtils.toString(entity);
                            Log.e("TelePath", String.valueOf(error));
                        } catch (Exception e) {
                        }
                    }
                    // Failures while reading the error body are ignored, so the status-code
                    // exception is still thrown.
                    throw new RemoteException(statusCode);
                } else {
                    // 无法识别请求代码,返回无效请求数据
                    consume(resp.getEntity());
                    throw new RemoteException(-1, "unknow response code");
                }
            }
            // 获取应答体
            HttpEntity he = resp.getEntity();
            // 转化为指定类型
            obj = parseEntity(he, charset, jt);
        }
        return obj;
    }

    /**
     * <b>function:</b>根据http请求获取请求结果
     * 
     * @param request
     *            http请求实例
     * @param gzip
     *            是否启动gzip编码传输
     * @return HttpResponse 应答实例
     * @throws RemoteException
     *             返回异常
     */
    private static HttpResponse executeRequest(HttpUriRequest request,
            boolean gzip) throws RemoteException {
        // 获取http客户端
        HttpClient hc = getHttpClient();

        // The flag sends "gzip, deflate" as the Accept-Encoding header. Whether a reply is
        // decompressed is decided separately in parseEntity from the reply's Content-Encoding.
        if (gzip) {
            request.addHeader("Accept-Encoding", "gzip, deflate");
        }

        HttpResponse resp = null;
        boolean isRetry = false;
        // 请求
        try {
            isRetry = true;
            int retry = 2;
            // A successful execute breaks out, and every catch converts the failure and throws.
            // The retry counter is consulted only when execute returns while resp is still null.
            do {
                try {
                    resp = hc.execute(request);
                    break;
                } catch (ClientProtocolException e) {
                    // Mapping: a protocol error becomes 599, a connect or socket timeout becomes
                    // 408, and any other IOException becomes 2000 with the cause attached.
                    throw new RemoteException(RemoteException.INVALID_REQUEST_DATA);
                } catch (ConnectTimeoutException e) {
                    throw new RemoteException(RemoteException.TIMEOUT);
                } catch (SocketTimeoutException e) {
                    throw new RemoteException(RemoteException.TIMEOUT);
                } catch (IOException e) {
                    throw new RemoteException(RemoteException.INVALID_NEWWORK, e);
                }
            } while (resp == null && (retry--) > 0);
        } catch (Throwable e) {
            // Rethrown unchanged; the finally block below still runs first.
            throw e;
        } finally {
            // resp is non-null only after execute returned, so the status handling below happens
            // only when the server actually answered.
            if (isRetry && resp != null) {
                // 检查http应答代码
                int statusCode = resp.getStatusLine().getStatusCode();
                switch (statusCode) {
                    // On 403, a new token is fetched for the current UserInfo user id, replaces
                    // the Authorization header, and the same request object is sent once more.
                    case RemoteException.NO_PERMISSION:
                        // The 403 body is released first, so its connection goes back to the
                        // client before the token request and the resend need one.
                        consume(resp.getEntity());
                        // 在此获取token再次访问
                        String token = CommonUtil.getAppToken(
                                UserInfo.getInstance().mUserId, true);
                        // 移除缓存的token
                        request.removeHeaders("Authorization");
                        // removeHeaders runs first so the request carries exactly one
                        // Authorization value; addHeader alone would also send the old token.
                        request.addHeader("Authorization", token);
                        // 请求
                        resp = null;
                        int retry = 1;// 默认重复请求一次
                        do {
                            try {
                                resp = hc.execute(request);
                                break;
                            } catch (ClientProtocolException e) {
                                throw new RemoteException(RemoteException.INVALID_REQUEST_DATA);
                            } catch (ConnectTimeoutException e) {
                                throw new RemoteException(RemoteException.TIMEOUT);
                            } catch (SocketTimeoutException e) {
                                throw new RemoteException(RemoteException.TIMEOUT);
                            } catch (IOException e) {
                                throw new RemoteException(RemoteException.INVALID_NEWWORK, e);
                            }
                        } while (resp == null && (retry--) > 0);
                        // Any status other than 403 passes through unchanged for the caller to
                        // check.
                        break;
                }
            }
            if (resp == null) {
                // abort frees the connection when no response was obtained, for example after an
                // exception.
                request.abort();
            }
        }
        return resp;
    }

    /**
     * <b>function:</b>设置http请求标准的Authorization工具方法
     * 
     * @param request
     *            http请求实例
     * @param token
     *            http请求认证
     */
    private static void setAuthorization(HttpUriRequest request, String token) {
        // A null or empty token adds no header, and the request goes out without Authorization.
        if (token != null && token.length() > 0) {
            request.addHeader("Authorization", token);
        }
    }

    /**
     * <b>function:</b>通过get方式请求
     * 
     * @param url
     *            请求url地址
     * @param charset
     *            应答默认字符编码
     * @param jt
     *            应答回归的类型
     * @return T 类型
     * @throws RemoteException
     */
    public static <X> X invokeByGet(String url, String charset, JavaType jt)
            throws RemoteException {
        // Defaults: no gzip request and no token.
        return invokeByGet(url, charset, jt, false);
    }

    /**
     * <b>function:</b>通过get方式请求
     * 
     * @param url
     *            请求url地址
     * @param charset
     *            应答默认字符编码
     * @param jt
     *            应答回归的类型
     * @param gzip
     *            是否启动gzip编码传输
     * @return T 类型
     * @throws RemoteException
     */
    public static <X> X invokeByGet(String url, String charset, JavaType jt,
            boolean gzip) throws RemoteException {
        return invokeByGet(url, charset, jt, gzip, null);
    }

    /**
     * <b>function:</b>通过get方式请求
     * 
     * @param url
     *            请求url地址
     * @param charset
     *            应答默认字符编码
     * @param jt
     *            应答回归的类型
     * @param gzip
     *            是否启动gzip编码传输
     * @param token
     *            请求认证token
     * @return T 类型
     * @throws RemoteException
     */
    public static <X> X invokeByGet(String url, String charset, JavaType jt,
            boolean gzip, String token) throws RemoteException {
        Log.i("TelePath", "invokeByGet: " + url);
        // 实例化http get请求
        HttpGet hget = new HttpGet(url);
        // 设置请求认证字符串
        setAuthorization(hget, token);
        // 请求
        HttpResponse resp = executeRequest(hget, gzip);
        // 应答
        return parseResponse(resp, charset, jt);

    }

    /**
     * <b>function:</b>通过post方式请求
     * 
     * @param url
     *            请求url地址
     * @param entity
     *            请求实体内容
     * @param charset
     *            应答默认字符编码
     * @param jt
     *            应答回归的类型
     * @return T 类型
     * @throws RemoteException
     */
    public static <X> X invokeByPost(String url, HttpEntity entity,
            String charset, JavaType jt) throws RemoteException {
    	// Defaults: no gzip request and no token.
    	return invokeByPost(url, entity, charset, jt, false);
    }

    /**
     * <b>function:</b>通过post方式请求
     * 
     * @param url
     *            请求url地址
     * @param entity
     *            请求实体内容
     * @param charset
     *            应答默认字符编码
     * @param jt
     *            应答回归的类型
     * @param gzip
     *            是否启动gzip编码传输
     * @return T 类型
     * @throws RemoteException
     */
    public static <X> X invokeByPost(String url, HttpEntity entity,
            String charset, JavaType jt, boolean gzip) throws RemoteException {
    	return invokeByPost(url, entity, charset, jt, gzip, null);
    }

    /**
     * <b>function:</b>通过post方式请求
     * 
     * @param url
     *            请求url地址
     * @param entity
     *            请求实体内容
     * @param charset
     *            应答默认字符编码
     * @param jt
     *            应答回归的类型
     * @param gzip
     *            是否启动gzip编码传输
     * @param token
     *            认证字符串
     * @return T 类型
     * @throws RemoteException
     */
    public static <X> X invokeByPost(String url, HttpEntity entity,
            String charset, JavaType jt, boolean gzip,String token) throws RemoteException {
        try {
            // The body is logged for debugging, and any failure while reading it is ignored so
            // sending still proceeds.
            Log.i("TelePath","Post HttpEntity: " + EntityUtils.toString(entity) );
        } catch (Exception e) {
        }
        // 实例化http post请求
        HttpPost hpost = new HttpPost(url);
        // 设置请求认证字符串
        setAuthorization(hpost, token);
        // 设置表单值
        hpost.setEntity(entity);
        // 请求
        HttpResponse resp = executeRequest(hpost, gzip);
        // 应答
        return parseResponse(resp, charset, jt);
    }

    /**
     * <b>function:</b>向服务器发送数据,并不关心服务器应答
     * 
     * @param url
     *            请求地址
     * @param entity
     *            请求数据
     * @throws RemoteException
     */
    public static void postData(String url, HttpEntity entity)
            throws RemoteException {
        // 实例化http post请求
        HttpPost hpost = new HttpPost(url);
        // 设置数据
        hpost.setEntity(entity);
        // 请求
        HttpResponse resp = executeRequest(hpost, false);
        // A null response returns silently.
        if (resp != null) {
            // 检查http应答代码
            int statusCode = resp.getStatusLine().getStatusCode();
            // A non-200 status throws the same codes as parseResponse, but without logging the
            // body. The finally releases the body even while the exception propagates.
            if (statusCode != 200) {
                // 可识别异常
                try {
                    if (RemoteException.inDefinitiveError(statusCode)) {
                        throw new RemoteException(statusCode);
                    } else {
                        // 无法识别请求代码,返回无效请求数据
                        throw new RemoteException(-1, "unknow response code");
                    }
                } finally {
                    // 无论是否异常都需要关闭应答
                    consume(resp.getEntity());
                }
            }
            // 关闭应答
            consume(resp.getEntity());
        }
    }

}
