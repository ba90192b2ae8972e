package com.gallanex.app.ricotheta.connect.network;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A file downloaded from the camera: its bytes and the pose the camera wrote into its XMP
 * (GPano:PoseHeadingDegrees, PosePitchDegrees, PoseRollDegrees); a pose value is null when the
 * file carries none.
 */
public class ImageData {
    private byte[] rawData;
    private Double yaw;
    private Double pitch;
    private Double roll;

    public ImageData(byte[] rawData) {
        this.rawData = rawData;
        // The XMP packet is plain text inside the JPEG header
        String text = new String(rawData, 0, Math.min(rawData.length, 65536), StandardCharsets.ISO_8859_1);
        this.yaw = readPose(text, "PoseHeadingDegrees");
        this.pitch = readPose(text, "PosePitchDegrees");
        this.roll = readPose(text, "PoseRollDegrees");
    }

    private static Double readPose(String text, String name) {
        // Matches the attribute form GPano:PosePitchDegrees="-1.5" and the element form
        // GPano:PosePitchDegrees>-1.5; only the first match counts.
        Matcher m = Pattern.compile("GPano:" + name + "(?:=\"|>)\\s*(-?[0-9.]+)").matcher(text);
        return m.find() ? Double.valueOf(m.group(1)) : null;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public Double getYaw() {
        return yaw;
    }

    public Double getPitch() {
        return pitch;
    }

    public Double getRoll() {
        return roll;
    }
}
