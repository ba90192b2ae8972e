/*
 * Draws the frames of an MJpegInputStream onto the view's surface from a background thread, scaled
 * to fit and centred on black. setSource replaces any running thread with a new one, and detaching
 * from the window stops it. The thread reads frames while its running flag holds and skips frames
 * that don't decode or that arrive while the surface is gone. It closes its stream when it ends.
 */
package com.gallanex.app.ricotheta.connect.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's live preview: the frames of an MJPEG stream, drawn as they are read, fitted
 * to the view, until the view leaves the screen.
 */
public class MJpegView extends SurfaceView implements SurfaceHolder.Callback {

    private MJpegViewThread mThread;
    /**
     * Volatile because the surface callbacks set it on the UI thread while the drawing thread
     * reads it.
     */
    private volatile boolean mSurfaceReady = false;

    public MJpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Starts showing the stream; a stream shown before is given up.
     */
    public void setSource(MJpegInputStream source) {
        stopPlayback();
        mThread = new MJpegViewThread(source);
        mThread.start();
    }

    private void stopPlayback() {
        if (mThread != null) {
            // This only sets a flag. The old thread stops once its current frame read returns, so
            // a blocked read keeps it alive until the stream yields or fails; it then closes its
            // own stream.
            mThread.running = false;
            mThread = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPlayback();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }

    private class MJpegViewThread extends Thread {
        private final MJpegInputStream source;
        volatile boolean running = true;

        MJpegViewThread(MJpegInputStream source) {
            super("MJpegView");
            this.source = source;
        }

        @Override
        public void run() {
            Rect dest = new Rect();
            try {
                while (running) {
                    Bitmap frame = source.readMJpegFrame();
                    // Frames are still read while they can't be drawn, so the stream keeps moving
                    // and drawing resumes with a current frame.
                    if (frame == null || !mSurfaceReady) {
                        continue;
                    }
                    SurfaceHolder holder = getHolder();
                    Canvas canvas = holder.lockCanvas();
                    if (canvas == null) {
                        continue;
                    }
                    try {
                        // Fit the frame into the view, keeping its proportions
                        float scale = Math.min((float) canvas.getWidth() / frame.getWidth(), (float) canvas.getHeight() / frame.getHeight());
                        int w = (int) (frame.getWidth() * scale);
                        int h = (int) (frame.getHeight() * scale);
                        int left = (canvas.getWidth() - w) / 2;
                        int top = (canvas.getHeight() - h) / 2;
                        dest.set(left, top, left + w, top + h);
                        canvas.drawColor(Color.BLACK);
                        canvas.drawBitmap(frame, null, dest, null);
                    } finally {
                        holder.unlockCanvasAndPost(canvas);
                    }
                    frame.recycle();
                }
            } catch (IOException e) {
                // the stream ended or the camera went away
            } finally {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
