/*
 * Runs as a started Android Service that keeps a length-framed TCP connection open. Over it, a
 * periodic heartbeat carries the device id, the latest location and a signed timestamp, and
 * numeric replies become Counter events on EventBus. A location client writes the longitude and
 * latitude fields, and the packet encoder reads them each time it builds a heartbeat, so both stay
 * 0.0 until the first fix. onError reconnects until onDestroy stops location, disconnects and
 * clears socket.
 */
package com.torvovex.candyworld.manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.candyworld.event.Counter;
import com.net.socket.Request;
import com.net.socket.packet.FrameInfo;
import com.net.socket.packet.Packet;
import com.net.socket.packet.Reply;
import com.net.socket.packet.RequestListener;

import java.nio.ByteBuffer;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class SocketManager extends Service {

    private Request socket;
    /**
     * Host and port come from system properties with defaults; a non-numeric port property makes
     * Integer.parseInt throw while the service is constructed.
     */
    private String serverHost = System.getProperty("torvovex.socket.host", "203.0.113.10");
    private int serverPort = Integer.parseInt(System.getProperty("torvovex.socket.port", "10010"));
    private LocationClient locationClient;
    private double longitude, latitude;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service that cannot be bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        locationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        option.setScanSpan(10000);
        option.setOpenGps(true);
        locationClient.setLocOption(option);
        // Each fix overwrites both coordinates; a heartbeat uses whichever pair was stored last.
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
            }

            @Override
            public void onConnectHotSpotMessage(String s, int i) {

            }
        });

        locationClient.start();

        //构造tcp连接
        socket = new Request();
        socket.getRequestInfo().setHost(serverHost);
        socket.getRequestInfo().setPort(serverPort);
        //设置登陆超时
        socket.getRequestInfo().setTimeout(10000);
        //设置接收的数据编码，我们这里是utf-8
        socket.setCharsetName("UTF-8");

        socket.getFrameInfo().setReadMode(FrameInfo.ReadMode.AutoReadByLength);
        socket.getFrameInfo().setLengthSize(4);

        socket.getFrameInfo().setLengthConvertor(new FrameInfo.LengthConvertor() {
            @Override
            public int toLength(FrameInfo frameInfo, byte[] bytes) {
                // ByteBuffer reads big-endian by default, so the 4-byte prefix 00 00 01 00 gives a
                // frame of 256 bytes.
                return ByteBuffer.wrap(bytes).getInt();
            }
        });
        //设置应答
        socket.setListener(new RequestListener() {
            @Override
            public void onStart(Request client) {
                Log.d("CandyWorld", "连接成功");
            }

            @Override
            public void onResponse(Request client, Reply reply) {
                String result = reply.getText();
                Log.d("CandyWorld", "返回:" + result);

                // The reply text must be a plain integer, or parseInt throws. Only counts above 1
                // are posted: "3" posts Counter(3), while "0" and "1" post nothing.
                int count = Integer.parseInt(result);
                if (count > 1) {
                    EventBus.getDefault().post(new Counter(count));
                }
            }

            @Override
            public void onError(Request client) {
                //出现错误，我们就再次登陆（服务已销毁时不再连接）
                Log.d("CandyWorld", "连接失败，重新连接");
                if (socket != null) {
                    socket.connect();
                }
            }
        });
        socket.getPacket().setEncoder(new Packet.PacketEncoder() {
            @Override
            public byte[] encode(Packet packet) {
                //心跳数据：udid|经度,纬度|时间|校验码
                long time = new Date().getTime();
                // This digest uses code=torvovex rather than the candyworld constant of the HTTP
                // calls, again with its keys in alphabetical order.
                String verifyCode = AppUtils.md5("code=torvovex&time=" + time + "&udid=" + AppUtils.udid);
                String heartbeat = AppUtils.udid + "|" + SocketManager.this.longitude + "," + SocketManager.this.latitude + "|" + time + "|" + verifyCode;
                Log.d("CandyWorld", "心跳：" + heartbeat);
                // getBytes encodes with the platform default charset.
                return heartbeat.getBytes();
            }
        });

        //这是长连接方式，初始化一个packet部分，用于循环发送packet实现一个心跳包
        socket.getPacket().setTimeout(10000L);
        socket.getPacket().setFlag(true);

        socket.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationClient.stop();
        // Clearing socket after disconnecting keeps the onError listener from reconnecting.
        socket.disconnect();
        socket = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
