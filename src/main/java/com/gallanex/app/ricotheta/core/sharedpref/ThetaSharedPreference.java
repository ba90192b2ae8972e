/*
 * Stores the camera session id and timeout in a private preferences file whose name comes from a
 * string resource.
 */
package com.gallanex.app.ricotheta.core.sharedpref;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallanex.app.camera360.R;

public class ThetaSharedPreference {
    private SharedPreferences sharedPreferences;

    /**
     * Key names in the preferences file; changing one loses values saved under the old name.
     */
    private static String sesionId="sessionId";
    private static String timeout="timeout";
    private static String fingerprint="fingerprint";

    public ThetaSharedPreference(Context pContext){
        this.sharedPreferences=pContext.getSharedPreferences(pContext.getString(R.string.theta_sharedpreference), Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously before returning, unlike apply.
     */
    public void setSessionId(String pSessionId){
        SharedPreferences.Editor mEditor=this.sharedPreferences.edit();
        mEditor.putString(this.sesionId,pSessionId);
        mEditor.commit();
    }

    /**
     * Returns null until setSessionId has been called.
     */
    public String getSessionId(){
        return sharedPreferences.getString(this.sesionId,null);
    }

    public void setTimeout(int pTimeout){
        SharedPreferences.Editor mEditor=this.sharedPreferences.edit();
        mEditor.putInt(this.timeout,pTimeout);
        mEditor.commit();
    }

    /**
     * Returns 0 until setTimeout has been called.
     */
    public int getTimeout(){
        return sharedPreferences.getInt(this.timeout,0);
    }
}
