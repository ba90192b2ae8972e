/*
 * Builds and caches one Retrofit client for the camera's HTTP API. getInstance reuses the cached
 * instance until the theta.ip system property changes, then builds a new one whose base URL
 * reflects the new address.
 */
package com.gallanex.app.ricotheta.core.network;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

public class ThetaAPIConnect {
    private static ThetaAPIConnect instance = null;
    /**
     * The camera serves its API at this fixed address on its own Wi-Fi network; the theta.ip
     * setting points it elsewhere.
     */
    private static String getThetaIpAddress() {
        return "http://" + System.getProperty("theta.ip", "192.168.1.1") + "/";
    }
    /**
     * Captured when the instance is built, and compared by getInstance to detect an address
     * change.
     */
    private final String thetaIpAddress = getThetaIpAddress();
    private ThetaAPIInterface thetaAPIInterface;
    private Retrofit retrofit;

    public static ThetaAPIConnect getInstance(){
        if(instance == null || !instance.thetaIpAddress.equals(getThetaIpAddress())){
            instance=new ThetaAPIConnect();
        }
        return instance;
    }

    public ThetaAPIConnect(){
        OkHttpClient client = new OkHttpClient();
        // Each timeout is five minutes, so a stalled request can take that long before failing.
        client.setConnectTimeout(5, TimeUnit.MINUTES); // connect timeout
        client.setReadTimeout(5,TimeUnit.MINUTES);    // socket timeout
        client.setWriteTimeout(5,TimeUnit.MINUTES);



        retrofit=new Retrofit.Builder()
                .baseUrl(thetaIpAddress)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        // Retrofit generates the ThetaAPIInterface implementation here from its annotations.
        thetaAPIInterface=retrofit.create(ThetaAPIInterface.class);
    }

    public ThetaAPIInterface getThetaAPIInterface(){
        return thetaAPIInterface;
    }
}
