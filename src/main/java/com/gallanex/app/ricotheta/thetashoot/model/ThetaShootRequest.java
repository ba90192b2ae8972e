/*
 * Carries a shooting command's name and its parameter object. ThetaShootInteractor fills both
 * before sending, so neither is null there.
 */
package com.gallanex.app.ricotheta.thetashoot.model;

public class ThetaShootRequest {

    private String name;
    private ThetaShootParameter parameters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ThetaShootParameter getParameters() {
        return parameters;
    }

    public void setParameters(ThetaShootParameter parameters) {
        this.parameters = parameters;
    }
}
