/*
 * Holds an integer completion value, reached through a getter and setter. It is 0 until set.
 */
package com.gallanex.app.ricotheta.thetashoot.model;

public class ThetaProgress {

    private int completion;

    public ThetaProgress() {
    }

    public int getCompletion() {
        return completion;
    }

    public void setCompletion(int completion) {
        this.completion = completion;
    }
}
