/*
 * Names the two image dimensions, width by height.
 */
package com.gallanex.app.ricotheta.connect.model;

public enum ImageSize {
	IMAGE_SIZE_2048x1024,IMAGE_SIZE_5376x2688
}
