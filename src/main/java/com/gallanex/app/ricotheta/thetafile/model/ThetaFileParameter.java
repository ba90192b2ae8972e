package com.gallanex.app.ricotheta.thetafile.model;

/**
 * Parameters of camera.getImage: the file and which form of it ("thumb" or "full").
 */
public class ThetaFileParameter {

    private String fileUri;
    /**
     * Takes "thumb" or "full", the two values HttpConnector sends as _type.
     */
    private String _type;

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
