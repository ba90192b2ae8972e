/*
 * Holds a session command's name and an optional session parameter. The parameter stays null
 * unless set, as happens for a start request.
 */
package com.gallanex.app.ricotheta.thetasession.model;

public class ThetaSessionRequest {

    private String name;
    private ThetaSessionParameter parameters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ThetaSessionParameter getParameters() {
        return parameters;
    }

    public void setParameters(ThetaSessionParameter parameters) {
        this.parameters = parameters;
    }
}
