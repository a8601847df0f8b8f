/*
 * Bound-only service holding one OkHttpClient; activities reach it through LocalBinder and take
 * the client from getServer, so binders share it.
 */
package com.elmero.melkyabikaraj;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class server extends Service {


    OkHttpClient okHttpClient=new OkHttpClient.Builder()
            .addInterceptor(chain -> {
                // the system property melkyabikaraj.server (e.g. http://127.0.0.1:8085) points every request at that server
                String to = System.getProperty("melkyabikaraj.server");
                // The property is read on every request, so setting or clearing it applies without
                // rebuilding the client.
                if (to == null) return chain.proceed(chain.request());
                HttpUrl u = HttpUrl.get(to);
                return chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                        .scheme(u.scheme()).host(u.host()).port(u.port()).build()).build());
            })
            .build();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    private final IBinder binder=new LocalBinder();

    public class LocalBinder extends Binder{
        server getService(){
            return server.this;
        }
    }

    public OkHttpClient getServer(){

        return okHttpClient;
    }
}
