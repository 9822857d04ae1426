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
import com.net.socket.packet.b;
import com.net.socket.packet.f;
import com.net.socket.packet.i;
import com.net.socket.packet.j;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class SocketManager extends Service {

    private com.d.a.a_2 socket;
    private String serverHost = "203.0.113.10";
    private int serverPort = 10010;
    private LocationClient locationClient;
    private double longitude, latitude;

    @Override
    public IBinder onBind(Intent intent) {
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
        socket = new com.d.a.a_2();
        socket.f().a(serverHost);
        socket.f().a(serverPort);
        //设置登陆超时
        socket.f().b(10000);
        //设置接收的数据编码，我们这里是utf-8
        socket.a("UTF-8");

        socket.h().a(i.a_2.AutoReadByLength);
        socket.h().c(4);

        socket.h().a(new i.b() {
            @Override
            public int a(i i, byte[] bytes) {
                return bytes.length;
            }
        });
        //设置应答
        socket.a(new b() {
            @Override
            public void a(com.d.a.a_2 client) {
                Log.d("CandyWorld", "连接成功");
            }

            @Override
            public void a(com.d.a.a_2 client, j reply) {
                String result = reply.b();
                Log.d("CandyWorld", "返回:" + result);

                int count = Integer.parseInt(result);
                if (count > 1) {
                    EventBus.getDefault().post(new Counter(count));
                }
            }

            @Override
            public void b(com.d.a.a_2 client) {
                //出现错误，我们就再次登陆
                Log.d("CandyWorld", "连接失败，重新连接");
                socket.a();
            }
        });
        socket.i().a(new f.b() {
            @Override
            public byte[] a(f packet) {
                //心跳数据：udid|经度,纬度|时间|校验码
                long time = new Date().getTime();
                String verifyCode = AppUtils.md5("code=torvovex&time=" + time + "&udid=" + AppUtils.udid);
                String heartbeat = AppUtils.udid + "|" + SocketManager.this.longitude + "," + SocketManager.this.latitude + "|" + time + "|" + verifyCode;
                Log.d("CandyWorld", "心跳：" + heartbeat);
                return heartbeat.getBytes();
            }
        });

        //这是长连接方式，初始化一个packet部分，用于循环发送packet实现一个心跳包
        socket.i().a(10000L);
        socket.i().a(true);

        socket.a();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
