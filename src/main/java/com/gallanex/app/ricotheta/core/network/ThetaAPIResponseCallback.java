package com.gallanex.app.ricotheta.core.network;

import com.gallanex.app.ricotheta.core.network.listener.OnThetaResponseCallback;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/*
 * Response Callback for network data, you need to pass callback in constructor to get notified
 * when request is finished, it is generic, so it can contain any data and it can be
 * parsed by gson
 * Each level of thetaAPI can have its own response callback, and it is completely independent from each other
 */
public class ThetaAPIResponseCallback<T> implements Callback<T>{
    private OnThetaResponseCallback<T> callback=null;

    public ThetaAPIResponseCallback(OnThetaResponseCallback<T> pCallback){
        this.callback=pCallback;
    }

    /**
     * Any readable error body counts as failure, even when the body itself was parsed.
     */
    @Override
    public void onResponse(Response<T> pResponse, Retrofit retrofit) {
        String mErrorResponse=null;
        try {
            // On success errorBody is null, so this throws, is caught, and leaves mErrorResponse
            // null.
            mErrorResponse=pResponse.errorBody().string();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The callback fires at most once; afterwards it is cleared.
        if(this.callback!=null){
            if(mErrorResponse==null){
                callback.onResponseSuccess(pResponse.body());
            }else{
                callback.onResponseFailed(mErrorResponse);
            }
            disableCallback();
        }
    }

    @Override
    public void onFailure(Throwable t) {
        // Unlike onResponse, this does not check for null, so a second call would throw.
        callback.onResponseError(t);
        disableCallback();
        t.printStackTrace();
    }

    private void disableCallback(){
        this.callback=null;
    }
}
