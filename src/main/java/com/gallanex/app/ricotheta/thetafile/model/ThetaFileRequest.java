/*
 * The command sent to fetch a file: its name, plus parameters that give the file URI and the image
 * type.
 */
package com.gallanex.app.ricotheta.thetafile.model;

public class ThetaFileRequest {
    private String name;
    private ThetaFileParameter parameters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ThetaFileParameter getParameters() {
        return parameters;
    }

    public void setParameters(ThetaFileParameter parameters) {
        this.parameters = parameters;
    }
}
