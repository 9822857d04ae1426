/*
 * Wraps the app's server endpoints as static calls that run asynchronously and report to a
 * JsonResponseHandler. Most calls build loopj RequestParams and pass them to the inherited get or
 * post with a path. Write calls also attach a millisecond timestamp and an MD5 verify code from
 * AppUtils.md5. That code is built over a key=value string whose keys are in alphabetical order
 * and which includes code=candyworld and AppUtils.udid. Uploading a task result is the exception:
 * it opens its own HttpURLConnection on a worker thread and reports back through an Android
 * Handler. Paging calls take the last id seen, which FinishTaskPage and TaskPage supply.
 */
package com.torvovex.candyworld.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

public class CandyWorldApi extends ApiManager {

    public static void createPet(String petNickname, int petType, int skinColor, int gender, JsonResponseHandler callback) {
        // Milliseconds since the epoch, read once because the same value goes into the digest and
        // into the timestamp param.
        long time = (new Date()).getTime();

        // Keys are joined in alphabetical order (code, gender, nickname, skincolor, timestamp,
        // type, udid); udid and the code constant are signed but are not put into params here.
        String verifyCode = AppUtils.md5("code=candyworld&gender=" + gender + "&nickname=" + petNickname + "&skincolor=" + skinColor + "&timestamp=" + time + "&type=" + petType + "&udid=" + AppUtils.udid);

        RequestParams params = new RequestParams();
        params.put("verifycode", verifyCode);
        params.put("timestamp", time + "");
        params.put("type", petType + "");
        params.put("nickname", petNickname);
        params.put("gender", gender + "");
        params.put("skincolor", skinColor + "");

        post("/candybookapp/CWCreatePet.aspx", params, callback);
    }

    /**
     * 完成任务提交成果
     */
    public static void submitFinishTask(String taskId, String content, String fileName, boolean isjpg, final JsonResponseHandler callback) {
        // This one flag chooses the contenttype value that is signed and sent, how the file is
        // read below, and which Content-Type header is set.
        final String contentTypeName = isjpg ? "jpg" : "mp4";
        final long time = (new Date()).getTime();

        // The digest covers the raw content text, while the query string below carries content
        // URL-encoded as UTF-8.
        final String verifyCode = AppUtils.md5("code=candyworld&content=" + content + "&contenttype=" + contentTypeName + "&taskid=" + taskId + "&timestamp=" + time + "&udid=" + AppUtils.udid);

        // A Handler made without a Looper argument attaches to the calling thread's Looper. This
        // method must therefore be called from a thread that has one, such as the main thread, and
        // the callbacks run there. msg.what carries the HTTP status, or 400 after any exception.
        final Handler callbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only 200 counts as success, with msg.obj as the response body; onFinish follows
                // either outcome.
                if (msg.what != 200)
                    callback.onFailure(msg.what, null);
                else
                    callback.onSuccess(msg.what, null, (String) msg.obj);
                callback.onFinish();
            }
        };

        // Android rejects network I/O on the main thread, so the file read and upload run on a new
        // thread and hand their result to callbackHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                HttpURLConnection connection = null;

                try {
                    byte[] bytes;
                    // Images are decoded and re-encoded through BitmapUtils.compressToJpeg with
                    // the fixed arguments shown. Videos are sent as the file's raw bytes, in a
                    // buffer sized from File.length().
                    if (isjpg) {
                        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
                        bytes = BitmapUtils.compressToJpeg(bitmap, 80, 640, 1136);
                    } else {
                        File file = new File(fileName);
                        is = new FileInputStream(file);
                        bytes = new byte[(int) file.length()];
                        is.read(bytes);
                    }
                    // The base address comes from the torvovex.upload system property, with a
                    // built-in default. Every signed field travels in the query string, and the
                    // request body holds only the file bytes.
                    URL url = new URL(System.getProperty("torvovex.upload", "https://weixin.sugarpages.example") + "/candybookapp/CWFinishTask.aspx?udid=" + AppUtils.udid + "&taskid=" + taskId + "&timestamp=" + time + "&verifycode=" + verifyCode + "&contenttype=" + contentTypeName + "&content=" + URLEncoder.encode(content, "UTF-8"));

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", isjpg ? "image/jpeg" : "video/mpeg4");
                    // The whole payload is already in memory, so its exact length is known before
                    // writing.
                    connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                    connection.setDoOutput(true);
                    OutputStream stream = connection.getOutputStream();
                    stream.write(bytes);
                    stream.close();

                    // getResponseCode waits for the server's reply; any status other than 200 is
                    // passed on as msg.what with no body.
                    int code = connection.getResponseCode();
                    if (code == 200) {
                        InputStream inputStream = connection.getInputStream();
                        String resultJson = readStream(inputStream, "utf-8");

                        Message result = new Message();
                        result.what = code;
                        result.obj = resultJson;
                        callbackHandler.sendMessage(result);
                    } else {
                        callbackHandler.sendEmptyMessage(code);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, whether from reading the file or from the network, reaches
                    // the callback as status 400.
                    callbackHandler.sendEmptyMessage(400);
                } finally {
                    // Only the video path opens this stream; it and the connection are released
                    // whatever the outcome.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Drains the stream into memory in 1024-byte chunks and decodes the bytes with the given
     * charset. Returns null for a null stream or on IOException, which includes an unsupported
     * charset name.
     */
    static private String readStream(InputStream in, String encode) {
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        byte[] bytes = new byte[1024];
        int len;
        if (in != null) {
            try {
                while ((len = in.read(bytes)) != -1) {

                    arrayOutputStream.write(bytes, 0, len);
                }

                return new String(arrayOutputStream.toByteArray(), encode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * 获取任务成果列表
     */
    public static void getTaskResultList(String taskId, String lastFinishTaskId, String orderBy, JsonResponseHandler callback) {
        RequestParams params = new RequestParams();
        // Null arguments become empty strings. FinishTaskPage.getLastFinishTaskId returns null
        // before anything is loaded, and that null is sent here as an empty lastfinishtaskid. The
        // order defaults to time.
        params.put("taskid", taskId == null ? "" : taskId);
        params.put("lastfinishtaskid", lastFinishTaskId == null ? "" : lastFinishTaskId);
        params.put("ordertype", orderBy == null ? "time" : orderBy);

        get("/candybookapp/CWTaskResultListII.aspx", params, callback);
    }

    /**
     * 喜欢或取消喜欢完成状态
     */
    public static void setFinishTaskLiked(String finishTaskId, boolean like, JsonResponseHandler callback) {
        long time = (new Date()).getTime();

        // Only finishtaskid is signed with the timestamp; the like flag is not in the digest and
        // only picks the endpoint below.
        String verifyCode = AppUtils.md5("code=candyworld&finishtaskid=" + finishTaskId + "&timestamp=" + time + "&udid=" + AppUtils.udid);

        RequestParams params = new RequestParams();
        params.put("verifycode", verifyCode);
        params.put("timestamp", time + "");
        params.put("finishtaskid", finishTaskId + "");

        post(like ? "/candybookapp/CWLikeFinishTask.aspx" : "/candybookapp/CWUnLikeFinishTask.aspx", params, callback);
    }

    /**
     * 喜欢或取消喜欢发布信息
     */
    public static void setInfoLiked(String infoId, boolean like, JsonResponseHandler callback) {
        long time = (new Date()).getTime();

        // As with setFinishTaskLiked, the like flag only chooses between the two paths and is not
        // signed.
        String verifyCode = AppUtils.md5("code=candyworld&infoid=" + infoId + "&timestamp=" + time + "&udid=" + AppUtils.udid);

        RequestParams params = new RequestParams();
        params.put("verifycode", verifyCode);
        params.put("timestamp", time + "");
        params.put("infoid", infoId + "");

        post(like ? "/candybookapp/CWLikeInfo.aspx" : "/candybookapp/CWUnLikeInfo.aspx", params, callback);
    }

    /**
     * 创建用户任务
     */
    public static void createUserTask(String taskDescription, JsonResponseHandler callback) {
        long time = (new Date()).getTime();

        // The empty taskname, userwish, wishlat and wishlng appear in the digest with empty
        // values, matching the empty params sent below.
        String verifyCode = AppUtils.md5("code=candyworld&taskdescription=" + taskDescription + "&taskname=&timestamp=" + time
                + "&udid=" + AppUtils.udid + "&userwish=&wishlat=&wishlng=");

        RequestParams params = new RequestParams();
        params.put("verifycode", verifyCode);
        params.put("timestamp", time + "");
        params.put("taskdescription", taskDescription);
        params.put("taskname", "");
        params.put("userwish", "");
        params.put("wishlat", "");
        params.put("wishlng", "");

        post("/candybookapp/CWCreateUserTask.aspx", params, callback);
    }

    /**
     * 删除自己发布内容
     */
    public static void deletePublishInfo(String infoId, JsonResponseHandler callback) {
        RequestParams params = new RequestParams();
        // A null id is sent as an empty string rather than left out.
        params.put("infoid", infoId == null ? "" : infoId);

        get("/candybookapp/CWDeletePublishInfo.aspx", params, callback);
    }

    /**
     * 举报发布信息
     */
    public static void reportInfo(String infoId, JsonResponseHandler callback) {
        RequestParams params = new RequestParams();
        params.put("infoid", infoId == null ? "" : infoId);

        get("/candybookapp/CWInfoReport.aspx", params, callback);
    }

    /**
     * 举报任务成果
     */
    public static void reportFinishTask(String finishTaskId, JsonResponseHandler callback) {
        RequestParams params = new RequestParams();
        params.put("finishtaskid", finishTaskId == null ? "" : finishTaskId);

        get("/candybookapp/CWFinishTaskReport.aspx", params, callback);
    }

    /**
     * 获取我的任务列表
     */
    public static void getMyTaskList(String lastTaskId, JsonResponseHandler callback) {
        RequestParams params = new RequestParams();
        // lasttaskid comes from TaskPage.getLastTaskId, whose null for an empty list is sent as an
        // empty string.
        params.put("lasttaskid", lastTaskId == null ? "" : lastTaskId);

        get("/candybookapp/CWMyTaskList.aspx", params, callback);
    }

    /**
     * 获取可私信聊天的字宠列表
     */
    public static void getPrivateChatPetList(String lastPetId, JsonResponseHandler callback) {
        RequestParams params = new RequestParams();
        // Unlike the null-guarded calls, string concatenation turns a null lastPetId into the text
        // "null".
        params.put("lastpetid", lastPetId + "");

        get("/candybookapp/CWGetPrivateChatPetList.aspx", params, callback);
    }

    /**
     * 获取留言列表
     */
    public static void getCommentsList(String lastCommentId, JsonResponseHandler callback) {
        RequestParams params = new RequestParams();
        // A null lastCommentId is likewise sent as the text "null".
        params.put("lastcommentid", lastCommentId + "");

        get("/candybookapp/CWGetCommentsListII.aspx", params, callback);
    }

    /**
     * 读取字宠信息
     */
    public static void getPetInfo(String petId, JsonResponseHandler callback) {
        RequestParams params = new RequestParams();
        // The key here is petId in mixed case, unlike the lower-case keys of the other calls.
        params.put("petId", petId);

        get("/candybookapp/CWGetPetInfo.aspx", params, callback);
    }

    /**
     * 发表任务评论
     */
    public static void publishFinishTaskComment(String finishTaskId, String content, JsonResponseHandler callback) {
        long time = (new Date()).getTime();

        // Keys in alphabetical order: code, content, finishtaskid, timestamp, udid.
        String verifyCode = AppUtils.md5("code=candyworld&content=" + content + "&finishtaskid=" + finishTaskId + "&timestamp=" + time +
                "&udid=" + AppUtils.udid);

        RequestParams params = new RequestParams();
        params.put("verifycode", verifyCode);
        params.put("timestamp", time + "");
        params.put("finishtaskid", finishTaskId + "");
        params.put("content", content + "");

        post("/candybookapp/CWPublishFinishTaskComment.aspx", params, callback);
    }

    /**
     * 读取任务成果详情
     */
    public static void getFinishTaskDetail(String finishTaskId, String lastCommentId, JsonResponseHandler callback) {
        RequestParams params = new RequestParams();
        params.put("finishtaskid", finishTaskId == null ? "" : finishTaskId);
        // The last comment id is sent under the key commentid, not lastcommentid.
        params.put("commentid", lastCommentId == null ? "" : lastCommentId);

        get("/candybookapp/CWFinishTaskDetail.aspx", params, callback);
    }

    /**
     * 读取指定发布信息
     */
    public static void getPublishInfo(String infoId, String lastCommentId, JsonResponseHandler callback) {
        RequestParams params = new RequestParams();
        // infoId is concatenated, so a null becomes "null", while a null comment id becomes empty.
        params.put("infoid", infoId + "");
        params.put("commentid", lastCommentId == null ? "" : lastCommentId);

        get("/candybookapp/CWGetPublishInfo.aspx", params, callback);
    }

    /**
     * 获取个人发言列表
     */
    public static void getUserPublishInfoList(String petId, String lastPublishInfoId, JsonResponseHandler callback) {
        RequestParams params = new RequestParams();
        // A null lastinfoid becomes the text "null", while a null petid becomes empty.
        params.put("lastinfoid", lastPublishInfoId + "");
        params.put("petid", petId == null ? "" : petId);

        get("/candybookapp/CWGetUserPublishInfoList.aspx", params, callback);
    }

    /**
     * 发送私信内容
     */
    public static void sendPrivateChat(String content, String petId, JsonResponseHandler callback) {
        long time = (new Date()).getTime();

        // The recipient is signed as topetid, the same key the param below uses.
        String verifyCode = AppUtils.md5("code=candyworld&content=" + content + "&timestamp=" + time + "&topetid=" + petId + "&udid=" + AppUtils.udid);

        RequestParams params = new RequestParams();
        params.put("verifycode", verifyCode);
        params.put("timestamp", time + "");
        params.put("topetid", petId + "");
        params.put("content", content + "");

        post("/candybookapp/CWPrivateChat.aspx", params, callback);
    }

    /**
     * 读取私信内容列表
     */
    public static void getPrivateChatDetail(String petId, String lastPrivateChatId, JsonResponseHandler callback) {
        RequestParams params = new RequestParams();
        // Both ids are concatenated, so nulls are sent as the text "null".
        params.put("petid", petId + "");
        params.put("lastprivatechatid", lastPrivateChatId + "");

        get("/candybookapp/CWGetPrivateChatDetail.aspx", params, callback);
    }

    /**
     * 读取附近的地图信息列表
     */
    public static void getNearMyMapInfoList(JsonResponseHandler callback) {
        get("/candybookapp/CWGetNearMyMapInfoList.aspx", null, callback);
    }

    /**
     * 获取附近发布信息的字宠列表
     */
    public static void getNearPublishInfoPetList(String firstPetId, JsonResponseHandler callback) {
        RequestParams params = new RequestParams();
        // This list pages by the first pet id rather than a last one; a null id is sent as empty.
        params.put("firstpetid", firstPetId == null ? "" : firstPetId);

        get("/candybookapp/CWGetNearPublishInfoPetList.aspx", params, callback);
    }

    /**
     * 获取指定字宠在附近发布的信息
     */
    public static void getNearPublishInfoByPet(String petId, JsonResponseHandler callback) {
        RequestParams params = new RequestParams();
        // The pet id travels under the key infopetid.
        params.put("infopetid", petId == null ? "" : petId);

        get("/candybookapp/CWGetNearPublishInfoByPet.aspx", params, callback);
    }

    /**
     * 发表评论
     */
    public static void publishInfoComment(String infoId, String cid, String content, JsonResponseHandler callback) {
        // Nulls are replaced before signing, so the digest and the cid and infoid params carry the
        // same empty strings; content is not replaced.
        if (infoId == null)
            infoId = "";

        if(cid == null)
            cid = "";

        long time = (new Date()).getTime();

        // cid sorts before code, so it opens the signed string, e.g.
        // cid=&code=candyworld&content=hi&infoid=7&timestamp=...&udid=....
        String verifyCode = AppUtils.md5("cid=" + cid + "&code=candyworld&content=" + content + "&infoid=" + infoId + "&timestamp=" + time + "&udid=" + AppUtils.udid);

        RequestParams params = new RequestParams();
        params.put("verifycode", verifyCode);
        params.put("timestamp", time + "");
        params.put("infoid", infoId + "");
        params.put("cid", cid + "");
        params.put("content", content);

        post("/candybookapp/CWPublishComments.aspx", params, callback);
    }
}
