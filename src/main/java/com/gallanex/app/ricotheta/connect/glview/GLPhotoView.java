/*
 * Draws an equirectangular photo on the inside of a textured sphere with OpenGL ES 2.0 and turns
 * the eye inside it by touch. The view owns a PhotoRenderer whose callbacks run on the GL thread.
 * setTexture and the gesture callbacks write the photo, the view angles and the fling speeds into
 * its volatile fields from the UI thread, and each frame reads them. Frames are drawn only on
 * request, so every change calls requestRender, and a running fling requests the next frame itself
 * until its speed decays away.
 */
package com.gallanex.app.ricotheta.connect.glview;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.gallanex.app.ricotheta.connect.model.Photo;
import com.gallanex.app.ricotheta.connect.model.RotateInertia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows an equirectangular photo mapped on a sphere, seen from its centre (OpenGL ES 2.0).
 * The photo is levelled by its pose; dragging turns the view, and a fling keeps turning it for as
 * long as the rotate inertia says.
 */
public class GLPhotoView extends GLSurfaceView {

    /** Degrees the view turns per pixel dragged. */
    private static final float DEGREES_PER_PIXEL = 0.15f;

    /**
     * Created once with the view: its sphere buffers are built in its constructor, and its GL
     * program and texture are made again in each onSurfaceCreated.
     */
    private final PhotoRenderer mRenderer = new PhotoRenderer();
    private final GestureDetector mGestureDetector;
    /**
     * Any value other than INERTIA_50 or INERTIA_100, including this starting INERTIA_0, makes
     * onFling do nothing, so the view stops where the drag left it.
     */
    private RotateInertia mRotateInertia = RotateInertia.INERTIA_0;

    public GLPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come before setRenderer; it selects the ES 2.0 context that the GLES20 calls and
        // shaders need.
        setEGLContextClientVersion(2);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any fling still running, because zero speeds make onDrawFrame
                // skip the inertia step.
                mRenderer.fling(0, 0, 0);
                return true;
            }

            // distanceX is the old x minus the new x, so a 100 px drag to the right gives -100 and
            // turns the yaw by -15 degrees. distanceY is negated so that pitch has the opposite
            // sign of the vertical distance.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The photo follows the finger
                mRenderer.rotate(distanceX * DEGREES_PER_PIXEL, -distanceY * DEGREES_PER_PIXEL);
                requestRender();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float decay;
                // Decay is the fraction of speed kept each frame. Example: a left fling at 1000
                // px/s starts at 1000 × 0.15 / 60 = 2.5 degrees per frame, which falls below 0.01
                // after about 53 frames at 0.90 and about 136 at 0.96. The signs match onScroll,
                // so the turn carries on in the drag's direction.
                switch (mRotateInertia) {
                    case INERTIA_50:
                        decay = 0.90f;
                        break;
                    case INERTIA_100:
                        decay = 0.96f;
                        break;
                    default:
                        // Leaves the fling unconsumed; the speeds stay at the zero that onDown
                        // set.
                        return false;
                }
                // pixels per second into degrees per frame (about 60 frames a second)
                mRenderer.fling(-velocityX * DEGREES_PER_PIXEL / 60f, velocityY * DEGREES_PER_PIXEL / 60f, decay);
                requestRender();
                return true;
            }
        });
    }

    /**
     * Shows the photo; it is sent to the GPU on the next frame.
     */
    public void setTexture(Photo photo) {
        // This only stores the photo and flags an upload; the bitmap is read later on the GL
        // thread. If it has been recycled by then, the view stays black. The same bitmap is
        // uploaded again whenever a new GL context is created.
        mRenderer.setPhoto(photo);
        requestRender();
    }

    /**
     * Read at each fling, so a change affects only the next fling.
     */
    public void setmRotateInertia(RotateInertia rotateInertia) {
        mRotateInertia = rotateInertia;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Because onDown returns true, the detector claims each gesture from its first event and
        // gets the moves and the fling that follow.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Fields written from the UI thread are volatile; the GL handles and matrices are touched only
     * by the callbacks on the GL thread.
     */
    private class PhotoRenderer implements GLSurfaceView.Renderer {

        /**
         * The sphere has (32 + 1) × (64 + 1) = 2145 vertices, so the largest index, 2144, fits the
         * short indices drawn as GL_UNSIGNED_SHORT.
         */
        private static final int STACKS = 32;
        private static final int SLICES = 64;

        private static final String VERTEX_SHADER =
                "uniform mat4 uMVPMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec2 aTexCoord;\n" +
                "varying vec2 vTexCoord;\n" +
                "void main() {\n" +
                "    gl_Position = uMVPMatrix * aPosition;\n" +
                "    vTexCoord = aTexCoord;\n" +
                "}\n";

        private static final String FRAGMENT_SHADER =
                "precision mediump float;\n" +
                "uniform sampler2D uTexture;\n" +
                "varying vec2 vTexCoord;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
                "}\n";

        /**
         * Direct buffers in native byte order, as glVertexAttribPointer and glDrawElements need;
         * they are built once and reused for every frame and every context.
         */
        private final FloatBuffer mPositions;
        private final FloatBuffer mTexCoords;
        private final ShortBuffer mIndices;

        private final float[] mProjection = new float[16];
        private final float[] mView = new float[16];
        private final float[] mModel = new float[16];
        private final float[] mViewModel = new float[16];
        private final float[] mMVP = new float[16];

        private int mProgram;
        private int mPositionHandle;
        private int mTexCoordHandle;
        private int mMVPHandle;
        private int mTextureHandle;
        private int mTextureId;
        /**
         * False until a bitmap has been uploaded into the current context. While it is false,
         * frames are only cleared to black, and a pending fling does not advance.
         */
        private boolean mHasTexture;

        /**
         * mUploadPending tells onDrawFrame that mPhoto still has to be sent to the GPU.
         */
        private volatile Photo mPhoto;
        private volatile boolean mUploadPending;

        // view direction in degrees, and the fling's speed in degrees per frame
        private volatile float mYaw;
        private volatile float mPitch;
        private volatile float mYawSpeed;
        private volatile float mPitchSpeed;
        private volatile float mDecay;

        PhotoRenderer() {
            // A unit sphere: u runs round the equator, v from the top pole down; u = 0.5 is ahead (-z)
            int vertexCount = (STACKS + 1) * (SLICES + 1);
            float[] positions = new float[vertexCount * 3];
            float[] texCoords = new float[vertexCount * 2];
            int p = 0, t = 0;
            // Rows i = 0 and i = STACKS have theta 0 and pi, so every vertex in them lands on the
            // pole (0, 1, 0) or (0, -1, 0).
            for (int i = 0; i <= STACKS; i++) {
                float v = (float) i / STACKS;
                double theta = Math.PI * v;
                // j runs up to SLICES inclusive, so the seam gets two vertices at the same
                // position, one with u = 0 and one with u = 1. This lets the texture span its full
                // width without wrapping back.
                for (int j = 0; j <= SLICES; j++) {
                    float u = (float) j / SLICES;
                    double phi = 2 * Math.PI * u;
                    positions[p++] = (float) (-Math.sin(theta) * Math.sin(phi));
                    positions[p++] = (float) Math.cos(theta);
                    positions[p++] = (float) (Math.sin(theta) * Math.cos(phi));
                    texCoords[t++] = u;
                    texCoords[t++] = v;
                }
            }
            short[] indices = new short[STACKS * SLICES * 6];
            int k = 0;
            for (int i = 0; i < STACKS; i++) {
                for (int j = 0; j < SLICES; j++) {
                    // a is the vertex at row i, column j, and b is the one below it; each quad
                    // becomes the triangles (a, b, a+1) and (a+1, b, b+1). Example: i = 0, j = 0
                    // gives a = 0 and b = 65.
                    short a = (short) (i * (SLICES + 1) + j);
                    short b = (short) (a + SLICES + 1);
                    indices[k++] = a;
                    indices[k++] = b;
                    indices[k++] = (short) (a + 1);
                    indices[k++] = (short) (a + 1);
                    indices[k++] = b;
                    indices[k++] = (short) (b + 1);
                }
            }
            mPositions = floatBuffer(positions);
            mTexCoords = floatBuffer(texCoords);
            mIndices = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            mIndices.put(indices).position(0);
        }

        void setPhoto(Photo photo) {
            mPhoto = photo;
            mUploadPending = true;
        }

        void rotate(float yaw, float pitch) {
            // The remainder keeps the sign, so -370 becomes -10. Pitch is clamped so the view
            // cannot turn past straight up or straight down.
            mYaw = (mYaw + yaw) % 360f;
            mPitch = Math.max(-90f, Math.min(90f, mPitch + pitch));
        }

        /**
         * Zero speeds end a fling. The values take effect on the GL thread in onDrawFrame.
         */
        void fling(float yawSpeed, float pitchSpeed, float decay) {
            mYawSpeed = yawSpeed;
            mPitchSpeed = pitchSpeed;
            mDecay = decay;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            // The eye sits inside the sphere and sees its back faces, so culling stays off; a
            // single sphere needs no depth test.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);

            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(mProgram);
            int[] linked = new int[1];
            GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
            if (linked[0] == GLES20.GL_FALSE) {
                throw new RuntimeException("Could not link program: " + GLES20.glGetProgramInfoLog(mProgram));
            }
            mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
            mMVPHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            mTextureHandle = GLES20.glGetUniformLocation(mProgram, "uTexture");

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureId = textures[0];
            // a new context has no texture: the photo is sent again
            mHasTexture = false;
            // The flag is raised only when a photo was already set. mPhoto is kept, so a lost
            // context reloads it from the same bitmap.
            mUploadPending = mPhoto != null;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // This gives a 75 degree vertical field of view. The height is treated as at least 1,
            // so a zero-height surface does not divide by zero. Near 0.1 and far 10 enclose the
            // unit sphere around the eye at the origin.
            Matrix.perspectiveM(mProjection, 0, 75f, (float) width / Math.max(height, 1), 0.1f, 10f);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // The flag is cleared before mPhoto is read, so a setPhoto that arrives during the
            // upload raises it again and its photo goes up on a later frame.
            if (mUploadPending) {
                mUploadPending = false;
                uploadTexture(mPhoto);
            }

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // With no texture the frame stays black, and any fling speed is kept until a photo
            // shows.
            if (!mHasTexture) {
                return;
            }

            // Fling: keep turning, slower each frame
            if (mYawSpeed != 0 || mPitchSpeed != 0) {
                rotate(mYawSpeed, mPitchSpeed);
                mYawSpeed *= mDecay;
                mPitchSpeed *= mDecay;
                // Once both speeds are under 0.01 degrees per frame, the fling ends. Otherwise
                // this frame asks for the next one, which keeps frames coming without continuous
                // rendering.
                if (Math.abs(mYawSpeed) < 0.01f && Math.abs(mPitchSpeed) < 0.01f) {
                    mYawSpeed = 0;
                    mPitchSpeed = 0;
                } else {
                    requestRender();
                }
            }

            // Model: the photo levelled by the camera's pose (heading, pitch, roll)
            Photo photo = mPhoto;
            // The rotations act on the vertices from right to left: roll about z first, then pitch
            // about x, then heading about y. A null angle counts as 0.
            Matrix.setIdentityM(mModel, 0);
            Matrix.rotateM(mModel, 0, -degrees(photo.getYaw()), 0f, 1f, 0f);
            Matrix.rotateM(mModel, 0, degrees(photo.getPitch()), 1f, 0f, 0f);
            Matrix.rotateM(mModel, 0, -degrees(photo.getRoll()), 0f, 0f, 1f);

            // View: from the centre, turned by the user
            Matrix.setIdentityM(mView, 0);
            // The view matrix is Rx(-pitch)·Ry(yaw). The sphere turns about its vertical axis by
            // yaw first and then tilts by pitch, so pitch always tilts about the screen's
            // horizontal axis.
            Matrix.rotateM(mView, 0, -mPitch, 1f, 0f, 0f);
            Matrix.rotateM(mView, 0, mYaw, 0f, 1f, 0f);

            // MVP = projection × view × model, the order that uMVPMatrix * aPosition in the vertex
            // shader expects.
            Matrix.multiplyMM(mViewModel, 0, mView, 0, mModel, 0);
            Matrix.multiplyMM(mMVP, 0, mProjection, 0, mViewModel, 0);

            GLES20.glUseProgram(mProgram);
            GLES20.glUniformMatrix4fv(mMVPHandle, 1, false, mMVP, 0);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            // The sampler uTexture reads texture unit 0, the unit bound just above.
            GLES20.glUniform1i(mTextureHandle, 0);

            GLES20.glEnableVertexAttribArray(mPositionHandle);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositions);
            GLES20.glEnableVertexAttribArray(mTexCoordHandle);
            GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexCoords);

            // Draws all 32 × 64 × 6 = 12288 indices, two triangles for each quad.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndices.capacity(), GLES20.GL_UNSIGNED_SHORT, mIndices);

            GLES20.glDisableVertexAttribArray(mPositionHandle);
            GLES20.glDisableVertexAttribArray(mTexCoordHandle);
        }

        private void uploadTexture(Photo photo) {
            // Cleared first, so a skipped upload leaves the view black rather than drawing the
            // texture's previous image.
            mHasTexture = false;
            if (photo == null || photo.getPhoto() == null || photo.getPhoto().isRecycled()) {
                return;
            }
            Bitmap bitmap = photo.getPhoto();

            // A photo larger than the GPU takes is scaled down to fit
            int[] maxSize = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
            // Example: with GL_MAX_TEXTURE_SIZE 4096, an 8192 × 4096 photo gives scale 0.5 and a
            // 4096 × 2048 texture. A photo within the limit keeps scale 1 and is uploaded as is.
            float scale = Math.min(1f, (float) maxSize[0] / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            Bitmap texture = bitmap;
            if (scale < 1f) {
                texture = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
            }

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // ES 2.0 samples a non-power-of-two texture only with clamp-to-edge wrapping and
            // non-mipmap filters, as set here. Clamping also keeps the seam columns from blending
            // with the opposite edge.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture, 0);
            // Only the scaled copy made here is recycled. The Photo's own bitmap is left for later
            // uploads.
            if (texture != bitmap) {
                texture.recycle();
            }
            mHasTexture = true;
        }

        /**
         * Null pose angles, which the Photo constructor accepts, count as 0 degrees.
         */
        private float degrees(Double value) {
            return value == null ? 0f : value.floatValue();
        }

        /**
         * On failure this throws with the compiler log, which makes onSurfaceCreated fail on the
         * GL thread.
         */
        private int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == GLES20.GL_FALSE) {
                String log = GLES20.glGetShaderInfoLog(shader);
                GLES20.glDeleteShader(shader);
                throw new RuntimeException("Could not compile shader: " + log);
            }
            return shader;
        }

        private FloatBuffer floatBuffer(float[] values) {
            FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(values).position(0);
            return buffer;
        }
    }
}
