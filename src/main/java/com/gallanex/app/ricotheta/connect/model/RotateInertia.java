/*
 * Three named rotation-inertia levels, labelled 0, 50 and 100.
 */
package com.gallanex.app.ricotheta.connect.model;

public enum RotateInertia {
	INERTIA_0,INERTIA_50,INERTIA_100
}
