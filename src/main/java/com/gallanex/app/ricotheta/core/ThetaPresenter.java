/*
 * Holds a view and the current action; destroy drops the view reference.
 */
package com.gallanex.app.ricotheta.core;

public class ThetaPresenter {
    public ThetaView thetaView;
    public ThetaAction thetaAction;

    public void destroy(){
        thetaView = null;
    }
}
