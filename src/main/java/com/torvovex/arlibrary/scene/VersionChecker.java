/*
 * Requests a signed URL on a background thread and shows the server's message in a one-button
 * dialog. A flag lets only one request run at a time: it is set before the thread starts and
 * cleared when the thread finishes. Any exception during the request shows a fixed error dialog
 * instead.
 */
package com.torvovex.arlibrary.scene;

import com.torvovex.arlibrary.resource.ResourceManager;
import com.flyco.animation.BounceEnter.BounceEnter;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VersionChecker extends UrlLinkBehavior {

  /**
   * Gson fills message from the "message" field of the response body.
   */
  private class MessageResponse {
    @SerializedName("message")
    String message;
  }

  private boolean checking;

  /**
   * Writes each digest byte as two hex digits, high nibble first. The masks make negative bytes
   * work: 0xA3 gives "a" then "3".
   */
  private static String toHex(MessageDigest digest) {
    StringBuilder sb = new StringBuilder();
    for (byte b : digest.digest()) {
        sb.append(Integer.toHexString((b >> 4) & 0xf));
        sb.append(Integer.toHexString(b & 0xf));
    }

    return sb.toString().toLowerCase();
}

  /**
   * A null input returns null, and any failure is printed and also returns null. Otherwise the
   * result is 32 lowercase hex characters.
   */
  public static String md5(String content){
    if(content == null) {
      return null;
    }

    try {
      MessageDigest digest = MessageDigest.getInstance ("MD5");
      digest.update(content.getBytes("utf-8"));
      return toHex(digest);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  private String signUrl(String url) {
    String udid = ResourceManager.getSecret();
    // The timestamp is local time as 14 digits from year to second. The same value goes into the
    // hash and the query.
    String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    // The hashed string lists code, timestamp and udid in this order.
    String verifycode = md5("code=YOUR_VERIFY_CODE&timestamp=" + timestamp + "&udid=" + udid);
    // Parameters are appended with '&', so the URL passed in must already carry a query string.
    return url + "&udid=" + udid + "&verifycode=" + verifycode + "&timestamp=" + timestamp;
  }

  @Override
  protected void openUrl(String url) {
    // A click while a request is running is ignored.
    if (checking) {
      return;
    }

    checking = true;

    // Signing happens on the calling thread, so the timestamp is taken at the moment of the click.
    final String finalUrl = signUrl(url);

    new Thread() {
      @Override
      public void run() {
        try {
          URL u = new URL(finalUrl);
          HttpURLConnection conn = (HttpURLConnection) u.openConnection();
          conn.setRequestMethod("GET");
          String message = null;
          // Only status 200 is read. Any other status gives no dialog and no error.
          if (conn.getResponseCode() == 200) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
              byte[] buffer = new byte[1024];
              // The body is copied in 1024-byte chunks until read returns -1.
              for (int len = -1; (len = in.read(buffer)) != -1;) {
                output.write(buffer, 0, len);
                output.flush();
              }
            }
            String json = output.toString("utf-8");
            MessageResponse response = new Gson().fromJson(json, MessageResponse.class);
            // A missing or empty message shows no dialog.
            if (response.message != null && response.message.length() > 0) {
              message = response.message;
            }
          }
          conn.disconnect();
          if (message != null) {
            final String text = message;
            // The dialog is built on the UI thread because it creates views for the activity.
            arContext.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  final BounceEnter animation = new BounceEnter();
                  final NormalDialog dialog = new NormalDialog(arContext.activity);
                  dialog.content(text).title("提示").btnNum(1).btnText(new String[] {"知道了"}).style(NormalDialog.STYLE_TWO).titleTextSize(23.0f).showAnim(animation).show();
                  dialog.setOnBtnClickL(new OnBtnClickL[] {
                      new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                          dialog.dismiss();
                        }
                      }
                    });
                }
              });
          }
        } catch (Exception e) {
          e.printStackTrace();
          // Any exception, including a bad URL, a failed connection or unparsable JSON, ends up
          // here and shows a fixed error text.
          arContext.activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                final BounceEnter animation = new BounceEnter();
                final NormalDialog dialog = new NormalDialog(arContext.activity);
                dialog.content("请检查你的网络！").title("提示").btnNum(1).btnText(new String[] {"知道了"}).style(NormalDialog.STYLE_TWO).titleTextSize(23.0f).showAnim(animation).show();
                dialog.setOnBtnClickL(new OnBtnClickL[] {
                    new OnBtnClickL() {
                      @Override
                      public void onBtnClick() {
                        dialog.dismiss();
                      }
                    }
                  });
              }
            });
        } finally {
          // Runs on the worker thread whether the request succeeds or fails, so the next click can
          // start a new request.
          checking = false;
        }
      }
    }.start();
  }

}
