/*
 * Exposes the app's HTTP API as static methods on one shared AsyncHttpClient. init must run before
 * any request, because get and post read the stored ConnectivityManager on every call. Each
 * endpoint method builds its RequestParams and hands them to get or post. Those two add the udid,
 * prefix the base URL (the torvovex.api system property overrides BASE_URL), and wrap the caller's
 * handler so that a body containing "no udid info" triggers a getConfig call and is reported as a
 * failure. recognizeImage sends a signed multipart body with the same wrapping, and
 * fetchCachedFile downloads a URL once into a cache directory, naming the file by the MD5 of the
 * URL.
 */
package com.torvovex.torvovex.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.NetworkInfo;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.CacheUtils;
import com.torvovex.torvovex.app.Logger;
import com.torvovex.torvovex.model.BaseResponse;
import com.tencent.open.utils.HttpUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApiManager {
    /**
     * Shared by every request in this class. init sets its timeout and user agent, and
     * fetchCachedFile turns on redirects, which then stay on for all later requests through this
     * client.
     */
    private static AsyncHttpClient httpClient = new AsyncHttpClient() {
        // Each request gets its own context over the shared one: HttpClient keeps the request's connection
        // in its context, and concurrent requests sharing one read each other's released connection.
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                    responseHandler, context);
        }
    };
    /**
     * Fallback host only. get, post and recognizeImage read the torvovex.api system property on
     * each call, so changing that property redirects later requests. Paths are appended directly,
     * so each must start with "/".
     */
    private static final String BASE_URL = "https://api.example";
    /**
     * Set by init; only recognizeImage passes it on to the client.
     */
    private static Context context;
    /**
     * Copies CacheUtils.cacheDir when this class is first initialized, so a later reassignment
     * there is not seen here.
     */
    private static File cacheDir = CacheUtils.cacheDir;
    /**
     * Null until init runs, and both get and post dereference it before sending anything.
     */
    private static android.net.ConnectivityManager connectivityManager;


    /**
     * Call once, before any request method, since the connectivity check in get and post depends
     * on the service looked up here.
     */
    public static void init(Context context) {
        ApiManager.context = context;
        httpClient.setTimeout(10);
        httpClient.setUserAgent("AsyncHttpClient");
        connectivityManager = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Sends only the udid that get adds.
     */
    public static void logout(JsonResponseHandler handler) {
        String url = "/candybookapp/userlogout.aspx";
        get(url, null, handler);
    }

    /**
     * All three login methods hit the same endpoint and differ only in the type value and the
     * credential fields they put in.
     */
    public static void loginWithMobile(String mobile, String loginCode, JsonResponseHandler handler) {
        String path = "/candybookapp/userlogin.aspx";
        RequestParams params = new RequestParams();
        params.put("passwd", loginCode);
        params.put("mobile", mobile);
        params.put("type", "mobile");
        get(path, params, handler);
    }

    public static void loginWithWeibo(String uid, String access_token, JsonResponseHandler handler) {
        String path = "/candybookapp/userlogin.aspx";
        RequestParams params = new RequestParams();
        params.put("userid", uid);
        params.put("accesstoken", access_token);
        params.put("type", "weibo");
        get(path, params, handler);
    }

    public static void loginWithWeixin(String uid, JsonResponseHandler handler) {
        String path = "/candybookapp/userlogin.aspx";
        RequestParams params = new RequestParams();
        params.put("code", uid);
        params.put("type", "weixin");
        get(path, params, handler);
    }


    /**
     * Signs the request with an MD5 over fixed key=value pairs joined in alphabetical key order:
     * code, mobile, timestamp, udid. The server can only match the hash if the same timestamp and
     * udid travel in the params, which they do here and in get.
     */
    public static void getMobileLoginCode(String mobile, JsonResponseHandler handler) {
        // A 14-digit local-time stamp, second precision, from the device's default zone and
        // locale. The same string feeds both the hash and the timestamp param, so they agree.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String verifyCode = AppUtils.md5("code=torvovex&mobile=" + mobile + "&timestamp=" + timestamp + "&udid=" + AppUtils.udid);

        String path = "/candybookapp/getmobilelogincode.aspx";
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("timestamp", timestamp);
        params.put("verifycode", verifyCode);
        get(path, params, handler);
    }

    /**
     * Looks up an AR entry for a recognized target id.
     */
    public static void getArEntry(String target, JsonResponseHandler handler) {
        String path = "/candybookapp/AREntry.aspx";
        RequestParams params = new RequestParams();
        params.put("target", target);
        get(path, params, handler);
    }

    public static void getArBarrage(String aid, JsonResponseHandler handler) {
        String path = "/candybookapp/GetARBarrage.aspx";
        RequestParams params = new RequestParams();
        params.put("aid", aid);
        get(path, params, handler);
    }

    /**
     * Shares its endpoint with getArProductByQrCode; the two differ only in whether apid or qrcode
     * is sent.
     */
    public static void getArProductById(String apid, JsonResponseHandler handler) {
        String path = "/candybookapp/getarproduct.aspx";
        RequestParams params = new RequestParams();
        params.put("apid", apid);
        get(path, params, handler);
    }

    public static void getArProductByQrCode(String qrcodeUrl, JsonResponseHandler handler) {
        String path = "/candybookapp/getarproduct.aspx";
        RequestParams params = new RequestParams();
        params.put("qrcode", qrcodeUrl);
        get(path, params, handler);
    }

    public static void getUnreadSystemMessageCount(JsonResponseHandler handler) {
        String url = "/candybookapp/getunreadsystemmessagecount.aspx";
        get(url, null, handler);
    }

    /**
     * lastsmid is passed unchanged as a paging cursor.
     */
    public static void getSystemMessages(String lastsmid, JsonResponseHandler handler) {
        String path = "/candybookapp/getsystemmessagelist.aspx";
        RequestParams params = new RequestParams();
        params.put("lastsmid", lastsmid);
        get(path, params, handler);
    }

    /**
     * deleteReply and deleteComment use one endpoint, told apart only by sending ccid or cid. The
     * "" + prefix turns a null id into the text "null" instead of leaving the key out.
     */
    public static void deleteReply(String ccid, JsonResponseHandler handler) {
        String path = "/candybookapp/deletecomment.aspx";
        RequestParams params = new RequestParams();
        params.put("ccid", "" + ccid);
        get(path, params, handler);
    }

    public static void deleteComment(String cid, JsonResponseHandler handler) {
        String path = "/candybookapp/deletecomment.aspx";
        RequestParams params = new RequestParams();
        params.put("cid", "" + cid);
        get(path, params, handler);
    }

    /**
     * Sent with post, so the nickname goes in the request body rather than the URL.
     */
    public static void changeUserName(String nickname, JsonResponseHandler handler) {
        String path = "/candybookapp/changeusername.aspx";
        RequestParams params = new RequestParams();
        params.put("nickname", nickname);
        post(path, params, handler);
    }

    /**
     * lastccid is passed unchanged as a paging cursor.
     */
    public static void getMyReplies(String lastccid, JsonResponseHandler handler) {
        String path = "/candybookapp/getmyreply.aspx";
        RequestParams params = new RequestParams();
        params.put("lastccid", lastccid);
        get(path, params, handler);
    }

    /**
     * Signed like getMobileLoginCode, with keys in alphabetical order: aid, code, content,
     * timestamp, udid. The raw text goes into the hash, so the content param must carry exactly
     * the same string.
     */
    public static void publishBarrage(String aid, String text, JsonResponseHandler handler) {
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String verifyCode = AppUtils.md5("aid=" + aid + "&code=torvovex&content=" + text +
                "&timestamp=" + timestamp + "&udid=" + AppUtils.udid);

        String path = "/candybookapp/PublishARBarrage.aspx";
        RequestParams params = new RequestParams();
        params.put("aid", aid);
        params.put("content", text);
        params.put("verifycode", verifyCode);
        params.put("timestamp", timestamp);
        post(path, params, handler);
    }

    /**
     * The boolean maps to action=like or action=unlike.
     */
    public static void likeComment(String cid, boolean like, JsonResponseHandler handler) {
        String path = "/candybookapp/likecomment.aspx";
        RequestParams params = new RequestParams();
        params.put("cid", "" + cid);
        params.put("action", like ? "like" : "unlike");
        get(path, params, handler);
    }

    /**
     * publishReplyToComment, publishComment and publishReply share one endpoint. They differ only
     * by sending ccid, cid or neither.
     */
    public static void publishReplyToComment(String aid, String ccid, String text, JsonResponseHandler handler) {
        String path = "/candybookapp/publishcomment.aspx";
        RequestParams params = new RequestParams();
        params.put("aid", "" + aid);
        params.put("ccid", "" + ccid);
        params.put("content", text);
        post(path, params, handler);
    }

    /**
     * Sends only the comment id, plus the udid from get.
     */
    public static void reportComment(String cid, JsonResponseHandler handler) {
        String path = "/candybookapp/reportcomment.aspx";
        RequestParams params = new RequestParams();
        params.put("cid", "" + cid);
        get(path, params, handler);
    }

    /**
     * lastpid is a paging cursor; a null becomes "null" through the string concatenation.
     */
    public static void getSideProductList(String lastpid, JsonResponseHandler handler) {
        String path = "/candybookapp/GetSideProductList.aspx";
        RequestParams params = new RequestParams();
        params.put("lastpid", "" + lastpid);
        get(path, params, handler);
    }

    public static void getSideProduct(String pid, JsonResponseHandler handler) {
        String path = "/candybookapp/GetSideProduct.aspx";
        RequestParams params = new RequestParams();
        params.put("pid", "" + pid);
        get(path, params, handler);
    }

    /**
     * Sends only the udid that get adds.
     */
    public static void getUnreadReplyCount(JsonResponseHandler handler) {
        String url = "/candybookapp/getunreadreplycount.aspx";
        get(url, null, handler);
    }

    /**
     * Bypasses get and post, so there is no connectivity check and udid is added as a text part by
     * hand. It uses a different fixed signing string and a separate service path. The response
     * still passes through the same "no udid info" handling.
     */
    public static void recognizeImage(final byte[] imageData, final JsonResponseHandler handler) {
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String verifyCode = AppUtils.md5("code=candybookirs&irsdb=torvovex&timestamp=" + timestamp + "&udid=" + AppUtils.udid);
        // Deriving the boundary from the hash gives each request its own boundary. The same string
        // must appear in setBoundary and in the Content-Type passed to post below, or the server
        // cannot split the parts.
        String boundary = "Boundary+" + verifyCode;

        MultipartEntityBuilder entity = MultipartEntityBuilder.create();

        entity.addTextBody("timestamp", timestamp);
        entity.addTextBody("irsdb", "torvovex");
        entity.addTextBody("udid", AppUtils.udid);
        entity.addTextBody("verifycode", verifyCode);
        // The bytes are labelled image/jpeg with a fixed file name, whatever their real format.
        entity.addBinaryBody("imgfile", imageData, ContentType.create("image/jpeg"), "test.jpg");

        entity.setBoundary(boundary);

        // Mirrors the wrapper in get and post, so every endpoint handles a missing udid the same
        // way.
        final TextHttpResponseHandler myHandler = new TextHttpResponseHandler() {
            @Override
            public void onFinish() {
                handler.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The server answered but does not know this device, so getConfig is sent to
                // register it again. The result of that call is ignored apart from logging a
                // failure.
                if (responseString.contains("no udid info")) {
                    ApiManager.getConfig(new JsonResponseHandler<BaseResponse>(BaseResponse.class) {

                        @Override
                        public void onSuccess(int statusCode, BaseResponse model) {

                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error) {
                            if (error != null) error.printStackTrace();
                        }
                    });
                    // Reported as a failure with a null throwable even on a 2xx status. A
                    // JsonResponseHandler caller therefore receives onFailure(statusCode, null).
                    handler.onFailure(statusCode, headers, responseString, null);
                } else {
                    handler.onSuccess(statusCode, headers, responseString);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.onFailure(statusCode, headers, responseString, throwable);
            }
        };

        // The recognition service has its own path under the same base URL.
        httpClient.post(context, System.getProperty("torvovex.api", BASE_URL) + "/candybookirs/CBIRSReco.aspx", entity.build(), "multipart/form-data;boundary=" + boundary, myHandler);
    }

    /**
     * Sends cid, unlike publishReply, which leaves it out.
     */
    public static void publishComment(String aid, String cid, String text, JsonResponseHandler handler) {
        String path = "/candybookapp/publishcomment.aspx";
        RequestParams params = new RequestParams();
        params.put("aid", "" + aid);
        params.put("cid", "" + cid);
        params.put("content", text);
        post(path, params, handler);
    }

    public static void publishReply(String aid, String text, JsonResponseHandler handler) {
        String path = "/candybookapp/publishcomment.aspx";
        RequestParams params = new RequestParams();
        params.put("aid", "" + aid);
        params.put("content", text);
        post(path, params, handler);
    }

    /**
     * The first page sends type=first, later pages send lastcid. For example, null gives
     * type=first, while "42" gives lastcid=42.
     */
    public static void getComments(String aid, String lastcid, JsonResponseHandler handler) {
        String path = "/candybookapp/getcomment.aspx";
        RequestParams params = new RequestParams();
        params.put("aid", "" + aid);
        params.put(lastcid == null ? "type" : "lastcid", lastcid == null ? "first" : lastcid);
        get(path, params, handler);
    }

    public static void getArticle(String aid, JsonResponseHandler handler) {
        String path = "/candybookapp/getarticle.aspx";
        RequestParams params = new RequestParams();
        params.put("aid", "" + aid);
        get(path, params, handler);
    }

    public static void likeArticle(String aid, boolean like, JsonResponseHandler handler) {
        String path = "/candybookapp/likearticle.aspx";
        RequestParams params = new RequestParams();
        params.put("aid", "" + aid);
        params.put("action", like ? "like" : "unlike");
        get(path, params, handler);
    }

    /**
     * Reports device, screen and app details along with the push token. The response wrappers also
     * call it to re-register after a "no udid info" response. The pt value is a fixed literal.
     */
    public static void getConfig(JsonResponseHandler handler) {
        String path = "/candybookapp/getconfig.aspx";
        RequestParams params = new RequestParams();
        params.put("device", AppUtils.deviceName);
        // Formatted as width x height, e.g. 1080 and 1920 give "1080x1920".
        params.put("screen", AppUtils.screenWidth + "x" + AppUtils.screenHeight);
        params.put("pt", "1002");
        params.put("appid", AppUtils.appId);
        params.put("version", AppUtils.appVersion);
        params.put("osversion", AppUtils.sdkVersion);
        params.put("pushtoken", AppUtils.pushToken);
        params.put("buildno", "" + AppUtils.appBuildCode);
        get(path, params, handler);
    }

    /**
     * The caller's lastid is sent under the key lastaid; a null becomes "null".
     */
    public static void getHomePage(String lastid, JsonResponseHandler handler) {
        String path = "/candybookapp/gethomepage.aspx";
        RequestParams params = new RequestParams();
        params.put("lastaid", "" + lastid);
        get(path, params, handler);
    }

    /**
     * The boolean maps to stat=accept or stat=unaccept.
     */
    public static void changePushStat(boolean accept, JsonResponseHandler handler) {
        String path = "/candybookapp/changepushstat.aspx";
        RequestParams params = new RequestParams();
        params.put("stat", accept ? "accept" : "unaccept");
        get(path, params, handler);
    }

    /**
     * The image is scaled to fit within 200x200, compressed to JPEG at quality 80, and sent as
     * Base64 text in a post body. With a null image only type=jpg is sent.
     */
    public static void changeUserImage(Bitmap image, JsonResponseHandler handler) {
        String path = "/candybookapp/changeuserimage.aspx";
        RequestParams params = new RequestParams();
        params.put("type", "jpg");
        if (image != null) {
            // Keeps the aspect ratio, e.g. 800x600 scales by 0.25 to 200x150.
            image = scaleBitmap(image, 200.0F, 200.0F);
            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 80, imageStream);
            byte[] imageBytes = imageStream.toByteArray();
            // Base64.DEFAULT inserts line breaks in the output, so the server receives wrapped
            // Base64.
            String imageBase64 = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            params.put("image_data", imageBase64);
        }
        post(path, params, handler);
    }

    /**
     * Fire-and-forget: the response goes to a plain JsonHttpResponseHandler and is not passed
     * anywhere. It still goes through post, so the connectivity check and udid apply.
     */
    public static void reportData(String nodeId, String actionId) {
        String path = "/candybookapp/datareport.aspx";
        RequestParams params = new RequestParams();
        params.put("nodeid", nodeId);
        params.put("actionid", actionId);
        post(path, params, new JsonHttpResponseHandler("utf-8"));
    }

    /**
     * Checks connectivity, adds udid, and queues an async GET whose params are encoded in the URL.
     * The caller's handler is wrapped so "no udid info" bodies become failures.
     */
    protected static void get(String function, RequestParams params, final TextHttpResponseHandler handler) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable()) {
            // With no network nothing is sent. onFailure and onFinish run at once on the calling
            // thread with status -1, which keeps this case apart from any HTTP status.
            handler.onFailure(-1, null, (String) null, new HttpUtils.NetworkUnavailableException("网络未连接"));
            handler.onFinish();
            Logger.logDebug("APIManager", "网络未连接");
            return;
        }

        // A caller's params object is modified in place. Any udid already in it is replaced with
        // AppUtils.udid.
        if (params == null) {
            params = new RequestParams();
        }
        params.put("udid", AppUtils.udid);

        TextHttpResponseHandler myHandler = new TextHttpResponseHandler() {
            @Override
            public void onFinish() {
                handler.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Same handling as in recognizeImage: re-register via getConfig, then report a
                // failure with the body.
                if (responseString.contains("no udid info")) {
                    ApiManager.getConfig(new JsonResponseHandler<BaseResponse>(BaseResponse.class) {

                        @Override
                        public void onSuccess(int statusCode, BaseResponse model) {

                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error) {
                            if (error != null) error.printStackTrace();
                        }
                    });
                    handler.onFailure(statusCode, headers, responseString, null);
                } else {
                    handler.onSuccess(statusCode, headers, responseString);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.onFailure(statusCode, headers, responseString, throwable);
            }
        };

        // For example, the path "/candybookapp/getarticle.aspx" with no property set goes to
        // BASE_URL followed by that path.
        httpClient.get(System.getProperty("torvovex.api", BASE_URL) + function, params, myHandler);

        // Parameters are not logged: login requests carry passwords and access tokens
        Logger.logDebug("APIManager", "请求: " + function);
    }

    /**
     * Same flow as get, except that params are sent as a POST body.
     */
    protected static void post(String function, RequestParams params, final TextHttpResponseHandler handler) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable()) {
            // Same no-network path as get: status -1, both callbacks fire on the calling thread,
            // and nothing is sent.
            handler.onFailure(-1, null, (String) null, new HttpUtils.NetworkUnavailableException("网络未连接"));
            handler.onFinish();
            Logger.logDebug("APIManager", "网络未连接");
            return;
        }

        if (params == null) {
            params = new RequestParams();
        }
        // Overwrites any udid the caller set, as in get.
        params.put("udid", AppUtils.udid);

        TextHttpResponseHandler myHandler = new TextHttpResponseHandler() {
            @Override
            public void onFinish() {
                handler.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Same handling as in get: re-register via getConfig, then report a failure.
                if (responseString.contains("no udid info")) {
                    ApiManager.getConfig(new JsonResponseHandler<BaseResponse>(BaseResponse.class) {

                        @Override
                        public void onSuccess(int statusCode, BaseResponse model) {

                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error) {
                            if (error != null) error.printStackTrace();
                        }
                    });
                    handler.onFailure(statusCode, headers, responseString, null);
                } else {
                    handler.onSuccess(statusCode, headers, responseString);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.onFailure(statusCode, headers, responseString, throwable);
            }
        };

        httpClient.post(System.getProperty("torvovex.api", BASE_URL) + function, params, myHandler);

        // Unlike get, this logs every parameter after the request is queued.
        Logger.logDebug("APIManager", "请求: " + function + "\n参数: " + params.toString());
    }


    /**
     * On a cache hit the callback runs at once on the calling thread. On a miss it runs after the
     * download, with the file path or with null on failure. If the directory cannot be created or
     * the hash is null, it returns without calling back at all.
     */
    public static void fetchCachedFile(final String url, final FileCallback callback) {
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Logger.logErrorTagged("APIManager", "创建缓存目录失败");
            return;
        }

        // The file name is the MD5 of the full URL, so different URLs for the same content are
        // cached separately.
        String fileName = AppUtils.md5(url);
        if (fileName == null) return;

        final File file = new File(cacheDir, fileName);
        // Only existence is checked, so a cached file is reused for good, whatever its age or
        // size.
        if (file.exists()) {
            callback.onComplete(url, file.getPath());
        } else {
            // This changes the shared client, so every later request through it also follows
            // redirects.
            httpClient.setEnableRedirects(true);
            httpClient.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        // The whole body is already in memory and is written in one call. The
                        // callback fires only after flush succeeds.
                        fos.write(responseBody);
                        fos.flush();
                        callback.onComplete(url, file.getPath());
                    } catch (Exception e) {
                        Logger.logWarnWithThrowable("APIManager", "下载文件出错:" + url, e);
                        // Any write error reports a null path, just like a failed download.
                        callback.onComplete(url, null);
                    } finally {
                        if (fos != null) {
                            try {
                                // Closed in finally so the stream is released whether the write
                                // succeeded or not.
                                fos.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                    Logger.logWarnWithThrowable("APIManager", "下载文件出错:" + url, e);
                    callback.onComplete(url, null);
                }
            });
        }


    }

    /*
    判断宽高比，计算图像的宽高
     */
    private static Bitmap scaleBitmap(Bitmap originalImage, float reqWidth, float reqHeight) {
        float width = originalImage.getWidth();
        float height = originalImage.getHeight();
        // The smaller of the two ratios makes both sides fit. Smaller images are scaled up too,
        // e.g. 100x50 gives min(4, 2) = 2, so 200x100.
        float ratio = Math.min(reqHeight / height, reqWidth / width);
        Matrix matr = new Matrix();
        matr.postScale(ratio, ratio);
        // Scales the whole source area through the matrix, with filtering enabled.
        return Bitmap.createBitmap(originalImage, 0, 0, (int) width, (int) height, matr, true);
    }

}
