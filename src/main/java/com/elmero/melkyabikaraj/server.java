package com.elmero.melkyabikaraj;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import okhttp3.OkHttpClient;

/**
 * Bound-only service that hands out one OkHttpClient. Every activity binding it shares that
 * client.
 */
public class server extends Service {


    OkHttpClient okHttpClient=new OkHttpClient.Builder()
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
