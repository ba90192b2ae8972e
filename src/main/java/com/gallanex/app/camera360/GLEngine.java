package com.gallanex.app.camera360;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a panorama seen from inside: a cube of six faces (left, front, right, back, up, down), or a
 * sphere textured with the equirectangular shot of a Theta draft, then the hotspots at their
 * theta/phi (degrees, theta to the right from the front, phi downwards).
 */
public class GLEngine {

	/** Own copy of the shown picture; its hotspot list is not the caller's list. */
	Picture panorama = new Picture();

	private int[] faceTextures = new int[6];
	private int[] hotspotTextures = new int[2];
	private int[] equiTexture = new int[1];
	private boolean isEqui;
	private boolean isLoaded;

	private FloatBuffer faceVertices;
	private FloatBuffer faceTexCoords;
	private FloatBuffer quadVertices;
	private FloatBuffer sphereVertices;
	private FloatBuffer sphereTexCoords;

	private static final int SLICES = 48;
	private static final int STACKS = 24;

	// Corners of each face seen from inside, top-left, top-right, bottom-left, bottom-right
	private static final float[] FACES = {
		-1, 1, 1,   -1, 1, -1,  -1, -1, 1,   -1, -1, -1,	// left
		-1, 1, -1,   1, 1, -1,  -1, -1, -1,   1, -1, -1,	// front
		 1, 1, -1,   1, 1, 1,    1, -1, -1,   1, -1, 1,	// right
		 1, 1, 1,   -1, 1, 1,    1, -1, 1,   -1, -1, 1,	// back
		-1, 1, 1,    1, 1, 1,   -1, 1, -1,    1, 1, -1,	// up
		-1, -1, -1,  1, -1, -1, -1, -1, 1,    1, -1, 1	// down
	};

	public GLEngine() {
		faceVertices = toBuffer(FACES);
		float[] texCoords = new float[6 * 8];
		for (int k = 0; k < 6; k++) {
			float[] quad = { 0, 0, 1, 0, 0, 1, 1, 1 };
			System.arraycopy(quad, 0, texCoords, k * 8, 8);
		}
		faceTexCoords = toBuffer(texCoords);
		quadVertices = toBuffer(new float[] { -0.06f, 0.06f, 0, 0.06f, 0.06f, 0, -0.06f, -0.06f, 0, 0.06f, -0.06f, 0 });

		// sphere as one triangle strip per stack, texture s along theta and t along phi
		float[] vertices = new float[STACKS * (SLICES + 1) * 2 * 3];
		float[] coords = new float[STACKS * (SLICES + 1) * 2 * 2];
		int v = 0, c = 0;
		for (int i = 0; i < STACKS; i++) {
			for (int j = 0; j <= SLICES; j++) {
				for (int n = 0; n < 2; n++) {
					float s = (float) j / SLICES;
					float t = (float) (i + n) / STACKS;
					double theta = Math.toRadians(s * 360f - 180f);
					double phi = Math.toRadians(t * 180f - 90f);
					vertices[v++] = (float) (Math.sin(theta) * Math.cos(phi));
					vertices[v++] = (float) -Math.sin(phi);
					vertices[v++] = (float) (-Math.cos(theta) * Math.cos(phi));
					coords[c++] = s;
					coords[c++] = t;
				}
			}
		}
		sphereVertices = toBuffer(vertices);
		sphereTexCoords = toBuffer(coords);
	}

	private FloatBuffer toBuffer(float[] values) {
		ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = bb.asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	public void createTextures(GL10 gl) {
		gl.glGenTextures(6, faceTextures, 0);
		gl.glGenTextures(2, hotspotTextures, 0);
		gl.glGenTextures(1, equiTexture, 0);
	}

	// upload a bitmap (scaled to a power of two) into a texture
	private void loadTexture(GL10 gl, int texture, Bitmap bitmap, int width, int height) {
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, scaled, 0);
		if (scaled != bitmap) scaled.recycle();
		bitmap.recycle();
	}

	public void loadHotspot(GL10 gl, int resource, int index, Context context) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
		if (bitmap != null) {
			loadTexture(gl, hotspotTextures[index], bitmap, 64, 64);
		}
	}

	public void loadPanorama(GL10 gl, Picture picture, String[] pathFaces) {
		// own picture, same hotspots in a list of its own
		panorama = new Picture();
		panorama.pictureGuid = picture.pictureGuid;
		panorama.isTheta360 = picture.isTheta360;
		panorama.status = picture.status;
		panorama.hotspots.addAll(picture.hotspots);

		// a Theta draft has only its equirectangular shot
		isEqui = picture.isTheta360 && picture.status < 2;
		if (isEqui) {
			String path = new StringAdditional(true).getLocalPath(picture.pictureGuid, "orig1.jpg");
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				loadTexture(gl, equiTexture[0], bitmap, 2048, 1024);
			}
		} else {
			for (int k = 0; k < 6; k++) {
				Bitmap bitmap = new File(pathFaces[k]).exists() ? BitmapFactory.decodeFile(pathFaces[k]) : null;
				if (bitmap != null) {
					loadTexture(gl, faceTextures[k], bitmap, 1024, 1024);
				}
			}
		}
		isLoaded = true;
	}

	public void draw(GL10 gl, int filter) {
		if (!isLoaded) return;
		int minFilter = filter == 0 ? GL10.GL_LINEAR : GL10.GL_NEAREST;

		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glColor4f(1f, 1f, 1f, 1f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// panorama
		if (isEqui) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, equiTexture[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, minFilter);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, sphereVertices);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, sphereTexCoords);
			for (int i = 0; i < STACKS; i++) {
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, i * (SLICES + 1) * 2, (SLICES + 1) * 2);
			}
		} else {
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, faceVertices);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, faceTexCoords);
			for (int k = 0; k < 6; k++) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, faceTextures[k]);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, minFilter);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, k * 4, 4);
			}
		}

		// hotspot and pole textures are drawn blended over the panorama
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadVertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, faceTexCoords);

		// pole cap straight down
		drawQuad(gl, hotspotTextures[0], 0f, 90f, 0.15f);

		// hotspots at their theta/phi
		for (int i = 0; i < panorama.hotspots.size(); i++) {
			Hotspot hotspot = panorama.hotspots.get(i);
			drawQuad(gl, hotspotTextures[1], (float) hotspot.theta, (float) hotspot.phi, 0.5f);
		}

		gl.glDisable(GL10.GL_BLEND);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	// a quad facing the viewer, in the direction theta/phi at the given distance
	private void drawQuad(GL10 gl, int texture, float theta, float phi, float distance) {
		gl.glPushMatrix();
		gl.glRotatef(-theta, 0f, 1f, 0f);
		gl.glRotatef(-phi, 1f, 0f, 0f);
		gl.glTranslatef(0f, 0f, -distance);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();
	}
}
