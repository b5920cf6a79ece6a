/*
 * Builds and sends every request the app makes to its remote API and turns the JSON replies into
 * value objects. Each public method follows the same path: it packs its arguments into a
 * URL-encoded form, a multipart body or a query string, then prefixes the path with the live or
 * staging host chosen by its boolean flag. It then hands the entity and a Jackson JavaType to
 * HttpClientHelper, which performs the call and deserializes the result. initializeInvoker sets up
 * the shared HTTP client and so should run before the other calls. Device models are also cached
 * as JSON in the global shared preferences under "devicedatas" and "deviceversion".
 */
package com.obtatec.telepath.remote;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obtatec.telepath.application.TelepathApp;
import com.obtatec.telepath.remote.vo.BuyReason;
import com.obtatec.telepath.remote.vo.DeviceModel;
import com.obtatec.telepath.remote.vo.Distributor;
import com.obtatec.telepath.remote.vo.Feedback;
import com.obtatec.telepath.remote.vo.FeedbackReply;
import com.obtatec.telepath.remote.vo.IdentityVersionComb;
import com.obtatec.telepath.remote.vo.Promoter;
import com.obtatec.telepath.remote.vo.SalesRecord;
import com.obtatec.telepath.remote.vo.SystemLog;
import com.obtatec.telepath.remote.vo.WrapVersionData;
import com.obtatec.telepath.util.CommonUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.CollectionType;
import org.codehaus.jackson.map.type.SimpleType;
import org.codehaus.jackson.type.JavaType;

/**
 * 远程调用辅助类
 */
public final class RemoteInvoker {
    /**
     * Only domain() reads these two hosts, and every request URL starts with one of them. Changing
     * either one moves all endpoints at once.
     */
    private static final String DOMAIN = "http://api.example";
    private static final String TEST_DOMAIN = "http://staging.example";
    
    /**
     * The string form is given to UrlEncodedFormEntity and HttpClientHelper. The Charset form is
     * given to the multipart StringBody parts, so form fields and multipart fields use the same
     * encoding.
     */
    private static final String UTF8 = "UTF-8";
    private static final Charset UTF_8 = Charset.forName(UTF8);
    
    /**
     * Each path is relative and is only ever appended to the result of domain(). The GET endpoints
     * additionally get a "?version=" query appended by their callers.
     */
    private static final String LOGIN_PATH = "/tlp-api/login.do";
    private static final String GET_MODELS_PATH = "/tlp-api/model/list.do";
    private static final String GET_PROMOTER_PATH = "/tlp-api/promt/getByAcct.do";
    private static final String POST_PROMOTE_PATH = "/tlp-api/promt/save.do";
    private static final String POST_FEEDBACK_PATH = "/tlp-api/fb/save.do";
    private static final String POST_SALESRECORD_PATH = "/tlp-api/sr/save.do";
    private static final String GET_FEEDBACK_REPLY_PATH = "/tlp-api/fb/replies.do";
    private static final String GET_DISTRIBUTORS_PATH = "/tlp-api/distr/list.do";
    private static final String POST_SYSTEMLOG_PATH = "/tlp-api/fb/savelog.do";
    
    /**
     * Joson Parser, 该类负责一些实体之间的序列化、反序列化操作,该类已配置反序列化时忽略未知属性
     */
    static final ObjectMapper mapper = new ObjectMapper();
    static {
        // Runs once at class load, before any method can use the mapper for reading the cache in
        // getDeviceModels or writing it in both device-model methods.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * A concrete subclass pins the generic parameter so Jackson can see List<DeviceModel> at
     * runtime despite type erasure. A plain WrapVersionData<List<DeviceModel>> class literal would
     * lose the element type.
     */
    static class ModelWrapVersionData extends WrapVersionData<List<DeviceModel>> {
    }

    /**
     * Same purpose as ModelWrapVersionData, giving getDistributors a concrete type whose list
     * elements Jackson can resolve as Distributor.
     */
    static class DistributorsWrapVersionData extends WrapVersionData<List<Distributor>> {
    }
    
    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private RemoteInvoker() {
    }

    /**
     * 初始化远程调用的代理
     */
    public static void initializeInvoker(String imei, Context context) {

        // The user agent is resolved in two stages, and each stage swallows its own exceptions. If
        // both fail, or the IMEI is null or empty and there is no context, null is passed on to
        // the HTTP client setup.
        String useragentString = null;
        if (imei != null && imei.length() > 0) {
            // 通过系统配置类获取真实的useragent
            try {
                // The configuration class is looked up by name and its static getUAString(String)
                // is invoked with a null receiver. Because of this, the code compiles and runs on
                // builds where that class is absent, and a missing class simply falls through to
                // the WebView fallback.
                Class clz = Class.forName("com.obtatec.utils.ProductConfiguration");
                Method meth = clz.getMethod("getUAString", String.class);
                useragentString = (String) meth.invoke(null, imei);
            } catch (Exception e) {
            }
        }

        // Only reached when the reflective lookup produced nothing, so a successful product user
        // agent is never overwritten by the WebView one.
        if (useragentString == null && context != null) {
            // 使用 WebView 的 useragent 作为后备
            try {
                // A throwaway WebView is created solely to read the default user agent of the
                // platform browser.
                WebSettings ws = new WebView(context).getSettings();
                useragentString = ws.getUserAgentString();
            } catch (Exception e) {
            }
        }

        // 初始化 http client
        HttpClientHelper.getHttpClient(useragentString, context);
    }

    /**
     * Example: domain(true) + LOGIN_PATH gives TEST_DOMAIN followed by "/tlp-api/login.do".
     */
    private static String domain(boolean isTestModel) {
        return isTestModel ? TEST_DOMAIN : DOMAIN;
    }

    /**
     * Null values are left out of the form entirely rather than sent as blank fields. This lets
     * callers pass optional bean properties straight through.
     */
    private static void assembleNameValuePair(String name, String value, List<NameValuePair> params) {
        if (value != null) {
            params.add(new BasicNameValuePair(name, value));
        }
    }

    /**
     * A zero int is treated as "not set" and omitted. For example, a value of 3 is sent as "3",
     * but 0 produces no field at all.
     */
    private static void assembleNameValuePair(String name, int value, List<NameValuePair> params) {
        if (value != 0) {
            params.add(new BasicNameValuePair(name, String.valueOf(value)));
        }
    }
    
    /**
     * Posts token and imei, either of which is dropped if null, and asks HttpClientHelper to
     * decode the reply as a plain String. Unlike the save methods, no token argument is passed to
     * the helper.
     */
    public static String login(boolean isTestModel, String imei, String token) throws RemoteException {
    	String result = null;

    	HttpEntity ent = null;
        List<NameValuePair> form = new ArrayList<NameValuePair>(2);
        assembleNameValuePair("token", token, form);
        assembleNameValuePair("imei", imei, form);
        try {
            ent = new UrlEncodedFormEntity(form, UTF8);
        } catch (Exception e) {
        	throw new RemoteException(RemoteException.INVALID_REQUEST_DATA);
        }
        
        // constructUnsafe builds a simple JavaType without checking that String.class is a bean.
        // The same pattern is used for every non-collection result below.
        JavaType dataType = SimpleType.constructUnsafe(String.class);
        String path = domain(isTestModel) + LOGIN_PATH;
        result = HttpClientHelper.invokeByPost(path, ent, UTF8, dataType, false); 
    	return result;
    }
    
    /**
     * Reads from the shared-preferences cache when one exists and only goes to the network when it
     * does not. Both network failures and cache-parse failures become RemoteException(0). The
     * version argument is not used; the request is built from the stored "deviceversion" instead.
     */
    public static WrapVersionData<List<DeviceModel>> getDeviceModels(boolean isTestModel, final long version)
            throws RemoteException {

        final String versionstr = "?version=";
        final String sValue = "";

        // Defaults to 0 when nothing has been stored, so the first request asks for version 0.
        long mVersion = TelepathApp.sGlobalSp.getLong("deviceversion", 0);
        WrapVersionData<List<DeviceModel>> result = new WrapVersionData<List<DeviceModel>>();

        // sValue doubles as the getString default, so equality below means no cached model JSON
        // has been stored yet.
        String v = TelepathApp.sGlobalSp.getString("devicedatas", sValue);
        if (sValue.equals(v)) {
            JavaType dataType = SimpleType.constructUnsafe(ModelWrapVersionData.class);
            String path = domain(isTestModel) + GET_MODELS_PATH + versionstr + mVersion;
            try {
                result = HttpClientHelper.invokeByGet(path, UTF8,
                        dataType, true);
                // The fetched data is serialized back to JSON and cached, then its version is
                // stored. Later calls take the else branch and parse this JSON instead of calling
                // the server.
                TelepathApp.sGlobalSp.edit().putString("devicedatas", mapper.writeValueAsString(result)).commit();
                TelepathApp.sGlobalSp.edit().putLong("deviceversion", result.getVersion()).commit();
            } catch (Exception e) {
                throw new RemoteException(0);
            }
        } else {

            try {
                // The cached JSON is parsed with the concrete subclass for the same type-erasure
                // reason as the network call.
                result = mapper.readValue(v, ModelWrapVersionData.class);
            } catch (Exception e) {
                throw new RemoteException(0);
            }
        }
        return result;
    }

    /**
     * Always fetches from the network using the stored version, then rewrites the same two
     * preference keys as getDeviceModels. Any exception is swallowed, so the method returns
     * normally whether or not the cache was refreshed, and the declared RemoteException is never
     * thrown from here.
     */
    public static void updateDeviceModels(boolean isTestModel, final long version)
            throws RemoteException {

        final String versionstr = "?version=";

        long mVersion = TelepathApp.sGlobalSp.getLong("deviceversion", 0);
        WrapVersionData<List<DeviceModel>> result = new WrapVersionData<List<DeviceModel>>();

        JavaType dataType = SimpleType.constructUnsafe(ModelWrapVersionData.class);
        String path = domain(isTestModel) + GET_MODELS_PATH + versionstr + mVersion;
        try {
            result = HttpClientHelper.invokeByGet(path, UTF8,
                    dataType, true);
            TelepathApp.sGlobalSp.edit().putString("devicedatas", mapper.writeValueAsString(result)).commit();
            TelepathApp.sGlobalSp.edit().putLong("deviceversion", result.getVersion()).commit();
        } catch (Exception e) {
        }
    }

    public static Promoter getPromoter(boolean isTestModel, String gnAccountId, long version)
            throws RemoteException {
        
        Promoter result = null;
        
        HttpEntity ent = null;
        List<NameValuePair> form = new ArrayList<NameValuePair>(2);
        assembleNameValuePair("accountId", gnAccountId, form);
        // Unlike the int overload of assembleNameValuePair, version is added directly, so it is
        // sent even when it is 0.
        form.add(new BasicNameValuePair("version", String.valueOf(version)));
        try {
            ent = new UrlEncodedFormEntity(form, UTF8);
        } catch (Exception e) {
            throw new RemoteException(RemoteException.INVALID_REQUEST_DATA);
        }
        
        JavaType dataType = SimpleType.constructUnsafe(Promoter.class);
        String url = domain(isTestModel) + GET_PROMOTER_PATH;
        result = HttpClientHelper.invokeByPost(url, ent, UTF8, dataType);
        
        return result;
    }

    /**
     * Builds the promoter form, skipping null or zero fields through the helper overloads, and
     * posts it with the caller's token. The server's reply is decoded as a Long.
     */
    public static Long savePromoter(boolean isTestModel, String token, Promoter promoter)
            throws RemoteException {

        Long result = null;

        HttpEntity ent = null;
        List<NameValuePair> form = new ArrayList<NameValuePair>(6);
        assembleNameValuePair("account", promoter.getAccount(), form);
        assembleNameValuePair("telephone", promoter.getTelephone(), form);
        assembleNameValuePair("name", promoter.getName(), form);
        assembleNameValuePair("gender", promoter.getGender(), form);
        assembleNameValuePair("region", promoter.getRegionId(), form);
        assembleNameValuePair("dealer", promoter.getDealer(), form);
        
        // distributor 与 dealer 使用同一个数据
        assembleNameValuePair("distributor", promoter.getDealer(), form);
        
        try {
            ent = new UrlEncodedFormEntity(form, UTF8);
        } catch (Exception e) {
            throw new RemoteException(RemoteException.INVALID_REQUEST_DATA);
        }

        JavaType dataType = SimpleType.constructUnsafe(Long.class);
        String url = domain(isTestModel) + POST_PROMOTE_PATH;
        result = HttpClientHelper.invokeByPost(url, ent, UTF8, dataType, false, token);

        return result;
    }

    /**
     * Null strings produce no part, mirroring assembleNameValuePair. Each non-null value becomes a
     * UTF-8 StringBody under the given field name.
     */
    private static void assembleMultiBody(String name, String value, MultipartEntity ent)
            throws UnsupportedEncodingException {
        if (value != null) {
            StringBody reasonBody = new StringBody(value, UTF_8);
            ent.addPart(name, reasonBody);
        }
    }

    /**
     * Zero is omitted; any other int is converted to text and goes through the String overload
     * above.
     */
    private static void assembleMultiBody(String name, int value, MultipartEntity ent)
            throws UnsupportedEncodingException {
        if (value != 0) {
            assembleMultiBody(name, String.valueOf(value), ent);
        }
    }

    /**
     * Each file becomes a part named after the file's own name, not a fixed field name. Two
     * attachments with the same name therefore yield two parts with the same name.
     */
    private static void assembleMultiBody(File file, MultipartEntity ent) {
        if (file != null) {
            FileBody fb = new FileBody(file);
            ent.addPart(file.getName(), fb);
        }
    }

    /**
     * Chooses the encoding by attachment presence. A null or empty attachment list sends a
     * URL-encoded form, and otherwise a multipart body carrying the same eight fields plus one
     * part per file. Either way the reply is decoded as an Integer.
     */
    public static Integer saveFeedback(boolean isTestModel, String token, Feedback feedback)
            throws RemoteException {

        Integer result = null;

        HttpEntity ent = null;
        if (feedback.getAttachments() == null || feedback.getAttachments().isEmpty()) {
            List<NameValuePair> form = new ArrayList<NameValuePair>(7);
            assembleNameValuePair("type", feedback.getType(), form);
            assembleNameValuePair("model", feedback.getModel(), form);
            assembleNameValuePair("description", feedback.getDescription(), form);
            assembleNameValuePair("version", feedback.getVersion(), form);
            assembleNameValuePair("tag", feedback.getTag(), form);
            assembleNameValuePair("contact", feedback.getContact(), form);
            assembleNameValuePair("imei", CommonUtil.getImei(), form);
            // The boolean is sent as the text "true" or "false". Because String.valueOf never
            // returns null, this field is always present.
            assembleNameValuePair("from", String.valueOf(feedback.isFromPromoter()), form);

            try {
                ent = new UrlEncodedFormEntity(form, UTF8);
            } catch (Exception e) {
                throw new RemoteException(RemoteException.INVALID_REQUEST_DATA);
            }
        } else {
            // BROWSER_COMPATIBLE mode with a UTF-8 charset controls how part headers are written
            // for the server. Passing null as the boundary lets the library generate one.
            ent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset
                    .forName(UTF8));
            try {
                assembleMultiBody("type", feedback.getType(), (MultipartEntity) ent);
                assembleMultiBody("model", feedback.getModel(), (MultipartEntity) ent);
                assembleMultiBody("description", feedback.getDescription(), (MultipartEntity) ent);
                assembleMultiBody("version", feedback.getVersion(), (MultipartEntity) ent);
                assembleMultiBody("tag", feedback.getTag(), (MultipartEntity) ent);
                assembleMultiBody("contact", feedback.getContact(), (MultipartEntity) ent);
                assembleMultiBody("imei", CommonUtil.getImei(), (MultipartEntity) ent);
                assembleMultiBody("from", String.valueOf(feedback.isFromPromoter()),
                        (MultipartEntity) ent);

                for (File f : feedback.getAttachments()) {
                    assembleMultiBody(f, (MultipartEntity) ent);
                }
            } catch (Exception e) {
                throw new RemoteException(RemoteException.INVALID_REQUEST_DATA);
            }
        }

        JavaType dataType = SimpleType.constructUnsafe(Integer.class);
        String url = domain(isTestModel) + POST_FEEDBACK_PATH;
        result = HttpClientHelper.invokeByPost(url, ent, UTF8, dataType, false, token);

        return result;
    }

    public static Integer saveSalesRecord(boolean isTestModel, String token, SalesRecord sales)
            throws RemoteException {

        Integer result = null;

        HttpEntity ent = null;
        List<NameValuePair> form = new ArrayList<NameValuePair>(12);
        assembleNameValuePair("model", sales.getModel(), form);
        assembleNameValuePair("color", sales.getColor(), form);
        assembleNameValuePair("gender", sales.getCustGender(), form);
        assembleNameValuePair("ageArea", sales.getCustAgeArea(), form);
        assembleNameValuePair("type", sales.getCustType(), form);
        assembleNameValuePair("region", sales.getRegionId(), form);
        assembleNameValuePair("imei", sales.getImei(), form);
        assembleNameValuePair("contact", sales.getCustContact(), form);
        assembleNameValuePair("address", sales.getCustAddress(), form);
        assembleNameValuePair("suggestion", sales.getSuggestion(), form);
        // Buy reasons are split into two fields. Reasons with no other-text contribute their ids
        // to a pipe-joined "buyReason", and reasons with other-text supply "buyReasonOth".
        // Example: ids 3 and 5 plus one reason whose other-text is " gift " produce buf "3|5|",
        // which is sent as "3|5", and buyReasonOth becomes "gift".
        if (null != sales.getBuyReason() && sales.getBuyReason().size() > 0) {
            StringBuilder buf = new StringBuilder();
            String oth = null;
            for (BuyReason reason : sales.getBuyReason()) {
                // A reason whose other-text is only whitespace adds nothing to either field. When
                // several reasons carry text, the last non-blank one wins.
                if (reason.getOtherReason() != null) {
                    if (reason.getOtherReason().trim().length() > 0) {
                        oth = reason.getOtherReason().trim();
                    }

                } else {
                    buf.append(reason.getReasonId()).append("|");
                }
            }
            if (buf.length() > 0) {
                // Drops the trailing "|" left by the loop. The length check above guarantees there
                // is at least one character to remove.
                assembleNameValuePair("buyReason", buf.substring(0, buf.length() - 1), form);
            }
            if (oth != null) {
                assembleNameValuePair("buyReasonOth", oth, form);

            }
        }
        
        try {
            ent = new UrlEncodedFormEntity(form, UTF8);
        } catch (Exception e) {
            throw new RemoteException(RemoteException.INVALID_REQUEST_DATA);
        }

        JavaType dataType = SimpleType.constructUnsafe(Integer.class);
        String url = domain(isTestModel) + POST_SALESRECORD_PATH;
        result = HttpClientHelper.invokeByPost(url, ent, UTF8, dataType, false, token);
        return result;
    }

    public static List<FeedbackReply> getFeedbackReplies(boolean isTestModel, String token,
            IdentityVersionComb ivc) throws RemoteException {

        List<FeedbackReply> result = null;

        // No request is made for a null or empty combination, and the caller receives null rather
        // than an empty list.
        if (ivc == null || ivc.isEmpty()) { return null; }

        HttpEntity ent = null;
        List<NameValuePair> form = new ArrayList<NameValuePair>(1);
        form.add(new BasicNameValuePair("ids", ivc.toString()));
        
        try {
            ent = new UrlEncodedFormEntity(form, UTF8);
        } catch (Exception e) {
            throw new RemoteException(RemoteException.INVALID_REQUEST_DATA);
        }

        // The reply is decoded as ArrayList<FeedbackReply>, built from a collection type wrapping
        // the element type.
        JavaType dataType = CollectionType.construct(ArrayList.class, SimpleType
                .constructUnsafe(FeedbackReply.class));
        String url = domain(isTestModel) + GET_FEEDBACK_REPLY_PATH;
        result = HttpClientHelper.invokeByPost(url, ent, UTF8, dataType, true, token);

        return result;
    }

    /**
     * A straight GET with the caller's version in the query string and no caching, unlike the
     * device-model methods. The result is decoded through the concrete DistributorsWrapVersionData
     * type.
     */
    public static WrapVersionData<List<Distributor>> getDistributors(boolean isTestModel,
            long version) throws RemoteException {

        WrapVersionData<List<Distributor>> result = null;

        JavaType dataType = SimpleType.constructUnsafe(DistributorsWrapVersionData.class);
        String url = domain(isTestModel) + GET_DISTRIBUTORS_PATH + "?version=" + version;
        result = HttpClientHelper.invokeByGet(url, UTF8, dataType);
        return result;
    }

    /**
     * Always uses a multipart body, even when no files are attached. Every log field passes
     * through the null- and zero-skipping helpers. The server's Integer reply is decoded but
     * discarded, so the caller only learns of failure through RemoteException.
     */
    public static void sendSystemLog(boolean isTestModel, SystemLog systemLog) throws RemoteException {

        HttpEntity ent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset
                    .forName(UTF8));
        try {
            assembleMultiBody("type", systemLog.getType(), (MultipartEntity) ent);
            assembleMultiBody("model", systemLog.getModel(), (MultipartEntity) ent);
            assembleMultiBody("uuid", systemLog.getUuid(), (MultipartEntity) ent);
            assembleMultiBody("sign", systemLog.getSign(), (MultipartEntity) ent);
            assembleMultiBody("imei", systemLog.getImei(), (MultipartEntity) ent);
            assembleMultiBody("tag", systemLog.getTag(), (MultipartEntity) ent);
            assembleMultiBody("description", systemLog.getDescription(), (MultipartEntity) ent);
            assembleMultiBody("version", systemLog.getVersion(), (MultipartEntity) ent);

            // Each attachment is added as its own file part. Any exception raised inside this try
            // is rethrown as INVALID_REQUEST_DATA.
            for (File f : systemLog.getAttachments()) {
                assembleMultiBody(f, (MultipartEntity) ent);
            }
        } catch (Exception e) {
            throw new RemoteException(RemoteException.INVALID_REQUEST_DATA);
        }
        JavaType dataType = SimpleType.constructUnsafe(Integer.class);
        String url = domain(isTestModel) + POST_SYSTEMLOG_PATH;
        HttpClientHelper.invokeByPost(url, ent, UTF8, dataType, false, "");
    }

}
