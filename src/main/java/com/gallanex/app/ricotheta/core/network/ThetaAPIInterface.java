/*
 * Declares the camera's HTTP endpoints for Retrofit, which builds the implementation in
 * ThetaAPIConnect; every path is relative to the base URL set there. Each method returns a Call
 * that the caller must execute or enqueue, for example with a ThetaAPIResponseCallback.
 */
package com.gallanex.app.ricotheta.core.network;

import com.gallanex.app.ricotheta.thetacheckforupdate.model.ThetaCheckForUpdate;
import com.gallanex.app.ricotheta.thetafile.model.ThetaFileRequest;
import com.gallanex.app.ricotheta.thetasession.model.ThetaSessionRequest;
import com.gallanex.app.ricotheta.thetasession.model.ThetaSessionResponse;
import com.gallanex.app.ricotheta.thetashoot.model.ThetaShootRequest;
import com.gallanex.app.ricotheta.thetashoot.model.ThetaShootResponse;
import com.gallanex.app.ricotheta.thetastate.model.ThetaStatusResponse;
import com.squareup.okhttp.ResponseBody;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;

public interface  ThetaAPIInterface {

    /**
     * Several methods post to this same path, so only the request body tells them apart.
     */
    @POST("osc/commands/execute")
    @Headers("Content-Type: application/json")
    Call<ThetaSessionResponse> start_end_session(@Body ThetaSessionRequest pBody);

    @POST("osc/state")
    @Headers("Content-Type: application/json")
    Call<ThetaStatusResponse> get_status();

    @POST("osc/checkForUpdates")
    @Headers("Content-Type: application/json")
    Call<ThetaCheckForUpdate> check_for_updates(@Body ThetaCheckForUpdate pBody);

    @POST("osc/commands/execute")
    @Headers("Content-Type: application/json")
    Call<ThetaShootResponse> shoot(@Body ThetaShootRequest pBody);

    /**
     * With no JSON header and no typed result, the response stays a raw body that Gson never
     * parses, as a file download needs.
     */
    @POST("osc/commands/execute")
    Call<ResponseBody> get_file(@Body ThetaFileRequest pThetaFileRequest);
}
