/*
 * Runs the camera-link presenters and interactors against a ThetaCameraStub on a local port, whose
 * address goes into the "theta.ip" property before each test. One Recorder serves as every view
 * the code calls back into: it stores each reply, failure and error per ThetaAction, and also the
 * live-preview stream and the capture outcome. Tests poll it with waitFor, which also advances the
 * main looper so callbacks posted there are delivered. response() waits for one action, fails the
 * test if the camera refused it, and removes the reply so the same action can be awaited again.
 * The stub's session id, latest file URI and request log are the reference that results are
 * checked against.
 */
package com.gallanex.app.ricotheta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gallanex.app.camera360.utils.MLog;
import com.gallanex.app.ricotheta.connect.view.MJpegInputStream;
import com.gallanex.app.ricotheta.core.ThetaAction;
import com.gallanex.app.ricotheta.core.ThetaView;
import com.gallanex.app.ricotheta.core.network.listener.OnThetaResponseCallback;
import com.gallanex.app.ricotheta.thetacheckforupdate.ThetaCheckForUpdatePresenter;
import com.gallanex.app.ricotheta.thetacheckforupdate.model.ThetaCheckForUpdate;
import com.gallanex.app.ricotheta.thetafile.ThetaFileInteractor;
import com.gallanex.app.ricotheta.thetalivepreview.ThetaAfterCaptureInteractor;
import com.gallanex.app.ricotheta.thetalivepreview.ThetaCaptureView;
import com.gallanex.app.ricotheta.thetalivepreview.ThetaLivePreviewInteractor;
import com.gallanex.app.ricotheta.thetalivepreview.ThetaLivePreviewPresenter;
import com.gallanex.app.ricotheta.thetalivepreview.ThetaLivePreviewView;
import com.gallanex.app.ricotheta.thetasession.ThetaSessionPresenter;
import com.gallanex.app.ricotheta.thetasession.model.ThetaSessionResponse;
import com.gallanex.app.ricotheta.thetashoot.ThetaShootPresenter;
import com.gallanex.app.ricotheta.thetashoot.model.ThetaShootResponse;
import com.gallanex.app.ricotheta.thetastate.ThetaStatePresenter;
import com.gallanex.app.ricotheta.thetastate.model.ThetaStatusResponse;
import com.gallanex.stubs.ThetaCameraStub;
import com.squareup.okhttp.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ThetaCameraLinkTest {

    /**
     * unreachableCameraIsAnError replaces this with a new stub on the same port, so stopCamera
     * still has a running stub to stop.
     */
    private ThetaCameraStub camera;
    /**
     * Per-test state: JUnit creates a new test instance, and so a new Recorder, for every test.
     */
    private final Recorder view = new Recorder();

    @Before
    public void startCamera() throws IOException {
        // Port 0 here; the port actually used is read back for the property.
        camera = ThetaCameraStub.start(0);
        System.setProperty("theta.ip", "127.0.0.1:" + camera.getPort());
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    @Test
    public void captureFromLivePreviewDeliversTheNewShotsThumbnail() throws Exception {
        ThetaLivePreviewPresenter presenter = new ThetaLivePreviewPresenter(view, view);
        presenter.startLivePreview();
        waitFor(() -> view.stream != null);
        // The first frame decoded from the live stream is 640 px wide.
        assertEquals(640, view.stream.readMJpegFrame().getWidth());
        // Read before the capture so the request log can be checked for a takePicture made in this
        // session.
        String session = camera.getSessionId();

        presenter.onCapture();
        waitFor(() -> view.finished);
        presenter.stopLivePreview();

        assertNull(view.captureFailure);
        assertEquals(camera.getLatestFileUri(), view.fileUri);
        // The delivered image bytes decode to a 320 px wide picture.
        assertEquals(320, ImageIO.read(new ByteArrayInputStream(view.image)).getWidth());
        assertTrue(camera.requests.contains("/osc/commands/execute {\"name\":\"camera.takePicture\",\"parameters\":{\"sessionId\":\"" + session + "\"}}"));
    }

    @Test
    public void secondShotAndRestartedPreviewReachTheView() throws Exception {
        ThetaLivePreviewPresenter presenter = new ThetaLivePreviewPresenter(view, view);
        presenter.startLivePreview();
        waitFor(() -> view.stream != null);
        // a shot is told from the state's fingerprint, so the first shot waits for that state
        waitFor(() -> ShadowLog.getLogsForTag(MLog.THETA_TRACE).stream().anyMatch(log -> log.msg.startsWith("onRicoThetaResponse :GET_STATE")));
        // Shots are expected to get URIs R0000001 and R0000002 in turn; finished is reset so each
        // wait sees only its own capture.
        for (String shot : new String[] {"100RICOH/R0000001.JPG", "100RICOH/R0000002.JPG"}) {
            view.finished = false;
            presenter.onCapture();
            waitFor(() -> view.finished);
            assertEquals(shot, view.fileUri);
        }
        presenter.stopLivePreview();
        // Cleared so the next wait returns only once the restarted preview delivers its stream.
        view.stream = null;
        presenter.startLivePreview();
        waitFor(() -> view.stream != null);
        presenter.stopLivePreview();
    }

    @Test
    public void updateReplyBeforeAnyStateIsWhatAShotIsToldFrom() throws Exception {
        ThetaLivePreviewInteractor preview = new ThetaLivePreviewInteractor(view, view);
        ThetaCheckForUpdatePresenter updates = new ThetaCheckForUpdatePresenter(view);
        // The first update check, asked with "FIG_0000", is handed to the preview interactor
        // before any state reply and before the shot.
        updates.onCheckForUpdate("FIG_0000");
        ThetaCheckForUpdate first = (ThetaCheckForUpdate) response(ThetaAction.CHECK_FOR_UPDATE);
        preview.onRicoThetaResponse(ThetaAction.CHECK_FOR_UPDATE, first);
        new ThetaSessionPresenter().onStartSession(view);
        new ThetaShootPresenter().onTakePicture(((ThetaSessionResponse) response(ThetaAction.START_SESSION)).getResults().getSessionId(), view);
        response(ThetaAction.TAKE_PICTURE);
        // The shot has been taken but no capture is reported yet.
        assertFalse(view.finished);
        // Asked with the first reply's fingerprint; this reply, taken after the shot, is what
        // completes the capture.
        updates.onCheckForUpdate(first.getStateFingerprint());
        preview.onRicoThetaResponse(ThetaAction.CHECK_FOR_UPDATE, response(ThetaAction.CHECK_FOR_UPDATE));
        waitFor(() -> view.finished);
        assertEquals(camera.getLatestFileUri(), view.fileUri);
    }

    @Test
    public void sessionShotsAndCaptureRunInTheStartedSessionOnly() throws Exception {
        new ThetaSessionPresenter().onStartSession(view);
        String session = ((ThetaSessionResponse) response(ThetaAction.START_SESSION)).getResults().getSessionId();
        // The id the presenter received matches the session the stub holds open.
        assertEquals(camera.getSessionId(), session);

        new ThetaShootPresenter().onTakePicture(session, view);
        String fileUri = ((ThetaShootResponse) response(ThetaAction.TAKE_PICTURE)).getResults().getFileUri();
        assertEquals(camera.getLatestFileUri(), fileUri);
        new ThetaShootPresenter().onStartCapture(session, view);
        assertEquals("done", ((ThetaShootResponse) response(ThetaAction.START_CAPTURE)).getState());
        new ThetaShootPresenter().onStopCapture(session, view);
        assertEquals("done", ((ThetaShootResponse) response(ThetaAction.STOP_CAPTURE)).getState());

        new ThetaSessionPresenter().onEndSession(session, view);
        response(ThetaAction.END_SESSION);
        // After END_SESSION the stub holds no session.
        assertNull(camera.getSessionId());

        // the closed session's id is refused with the camera's error body
        new ThetaShootPresenter().onTakePicture(session, view);
        // A refusal arrives as a failure carrying the camera's body, not as an error.
        waitFor(() -> view.failures.containsKey(ThetaAction.TAKE_PICTURE));
        assertTrue(view.failures.get(ThetaAction.TAKE_PICTURE).contains("invalidSessionId"));
    }

    @Test
    public void stateFingerprintChangesWithEachShot() throws Exception {
        ThetaStatePresenter state = new ThetaStatePresenter(view);
        ThetaCheckForUpdatePresenter updates = new ThetaCheckForUpdatePresenter(view);
        state.onGetState();
        String before = ((ThetaStatusResponse) response(ThetaAction.GET_STATE)).getFingerprint();
        // Asked with the current fingerprint before any shot, the update check returns that same
        // fingerprint.
        updates.onCheckForUpdate(before);
        assertEquals(before, ((ThetaCheckForUpdate) response(ThetaAction.CHECK_FOR_UPDATE)).getStateFingerprint());

        new ThetaSessionPresenter().onStartSession(view);
        new ThetaShootPresenter().onTakePicture(((ThetaSessionResponse) response(ThetaAction.START_SESSION)).getResults().getSessionId(), view);
        String fileUri = ((ThetaShootResponse) response(ThetaAction.TAKE_PICTURE)).getResults().getFileUri();

        updates.onCheckForUpdate(before);
        String after = ((ThetaCheckForUpdate) response(ThetaAction.CHECK_FOR_UPDATE)).getStateFingerprint();
        // After a shot, the same check returns a different fingerprint, and GET_STATE then reports
        // it along with the shot's URI as the latest file.
        assertTrue(!before.equals(after));
        state.onGetState();
        ThetaStatusResponse status = (ThetaStatusResponse) response(ThetaAction.GET_STATE);
        assertEquals(after, status.getFingerprint());
        assertEquals(fileUri, status.getState().get_latestFileUri());
    }

    @Test
    public void thumbnailFetchedThroughTheApiIsSavedToStorage() throws Exception {
        new ThetaSessionPresenter().onStartSession(view);
        new ThetaShootPresenter().onTakePicture(((ThetaSessionResponse) response(ThetaAction.START_SESSION)).getResults().getSessionId(), view);
        String fileUri = ((ThetaShootResponse) response(ThetaAction.TAKE_PICTURE)).getResults().getFileUri();

        // The callback saves the body; the one-element array lets the anonymous class hand the
        // saved file back to the test.
        final ThetaFileInteractor files = new ThetaFileInteractor();
        final File[] saved = new File[1];
        files.onGetFileImageThumbnail(fileUri, new OnThetaResponseCallback<ResponseBody>() {
            public void onResponseSuccess(ResponseBody response) {
                saved[0] = files.saveBinaryDataToFile(response);
            }
            public void onResponseFailed(String errorMessage) {
            }
            public void onResponseError(Throwable error) {
            }
        });
        waitFor(() -> saved[0] != null);
        BufferedImage thumbnail = ImageIO.read(saved[0]);
        // The saved file decodes as a 320 × 160 image.
        assertEquals(320, thumbnail.getWidth());
        assertEquals(160, thumbnail.getHeight());
    }

    @Test
    public void unreachableCameraIsAnError() throws Exception {
        // Kept so the stub can be restarted on the same port at the end of the test.
        int port = camera.getPort();
        camera.stop();
        new ThetaStatePresenter(view).onGetState();
        // With nothing listening, the call ends in onRicoThetaError rather than in a failure.
        waitFor(() -> view.errors.containsKey(ThetaAction.GET_STATE));
        // after a shot, the state that names the new file can't be read: the capture fails
        new ThetaAfterCaptureInteractor(view).onCapture();
        waitFor(() -> view.finished);
        assertNotNull(view.captureFailure);
        // A new stub on the old port, so stopCamera has one to stop.
        camera = ThetaCameraStub.start(port);
    }

    @Test
    public void captureWithoutAFileFailsTheCaptureView() throws Exception {
        // The stub is fresh, so no shot exists; the capture is expected to fail with "failed to
        // get file" and no URI.
        new ThetaAfterCaptureInteractor(view).onCapture();
        waitFor(() -> view.finished);
        assertEquals("failed to get file", view.captureFailure);
        assertNull(view.fileUri);
    }

    /**
     * Waits for a reply, failure or error for this action and asserts there was no failure; the
     * reply is removed and returned, and it is null if only an error came.
     */
    private Object response(ThetaAction action) throws InterruptedException {
        waitFor(() -> view.responses.containsKey(action) || view.failures.containsKey(action) || view.errors.containsKey(action));
        assertNull(view.failures.get(action));
        return view.responses.remove(action);
    }

    /** Runs the main looper alongside the clock until the condition holds, at most 20 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The timeout is checked before each pass; each pass sleeps 20 ms of real time and also
        // idles 20 ms of looper time, so delayed posts run too.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Stands in for every view these presenters and interactors take; a later callback for the
     * same action overwrites the earlier one in its map.
     */
    private static class Recorder implements ThetaView<Object>, ThetaLivePreviewView, ThetaCaptureView {
        final Map<ThetaAction, Object> responses = new EnumMap<>(ThetaAction.class);
        final Map<ThetaAction, String> failures = new EnumMap<>(ThetaAction.class);
        final Map<ThetaAction, Throwable> errors = new EnumMap<>(ThetaAction.class);
        MJpegInputStream stream;
        String fileUri;
        byte[] image;
        String captureFailure;
        boolean finished;

        public void onRicoThetaResponse(ThetaAction action, Object object) {
            responses.put(action, object);
        }

        public void onRicoThetaFailed(ThetaAction action, String error) {
            failures.put(action, error);
        }

        public void onRicoThetaError(ThetaAction action, Throwable error) {
            errors.put(action, error);
        }

        /**
         * Progress callbacks are not recorded; tests only look at outcomes.
         */
        public void onRicoThetaStartProgess() {
        }

        public void onRicoThetaEndProgress() {
        }

        public void OnLivePreviewResponse(MJpegInputStream mJpegInputStream) {
            stream = mJpegInputStream;
        }

        public void OnLivewPreviewFailed() {
        }

        /**
         * Keeps the shot's URI and thumbnail bytes for the assertions.
         */
        public void OnCaptureResponse(String fileUri, byte[] object) {
            this.fileUri = fileUri;
            image = object;
        }

        public void OnCaptureFinish() {
            // Tests wait on this flag for a capture that succeeded or failed alike, then read
            // fileUri or captureFailure.
            finished = true;
        }

        public void OnCaptureInProgess() {
        }

        public void OnCaptureFailed(String failedMessage) {
            // Left null on success; the tests read it after finished is set.
            captureFailure = failedMessage;
        }
    }
}
