/*
 * Renders a six-face panorama through GLEngine and turns touch and sensor input into the view
 * angles used for each frame. Touch moves set the angles directly through calculateDrag. A release
 * then either sends a double click to the activity, queues a delayed single click, or starts a
 * decaying drift through endDragEvent and calculateDrift. On every frame, onDrawFrame calls
 * calculateRotation, which applies drift, auto-rotation and the yaw and pitch limits, and then
 * applies either the sensor angles or the touch angles. Textures are only flagged by loadPanorama,
 * and onDrawFrame uploads them on the render thread.
 */
package com.gallanex.app.camera360;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders a cube panorama and turns touch and rotation-vector input into view angles in degrees. X
 * is yaw, Y is pitch and Z is roll. Drag, drift and the per-frame rotation update the angles under
 * the view's lock; the sensor callback writes its own plain fields.
 */
public class GLSurface extends GLSurfaceView implements GLSurfaceView.Renderer
{

  /** The OpenGL GLEngine. */
  private GLEngine cube;
  /**
   * The click handlers cast this context to Viewer360Activity, so the view must be built with that
   * activity.
   */
  private Context context;

	// Store the accumulated rotation

  private float cubeRotX;
  private float cubeRotY;
  private float cubeRotZ;
  /**
   * The angles last shown on screen: sensor angles in AR mode, otherwise copied from cubeRot* in
   * onDrawFrame; click mapping and stopMotion(true) read them.
   */
  private float gyroRotX;
  private float gyroRotY;
  private float gyroRotZ;
  float lastRotX;
  float lastRotY;
  
  

  /**
   * The sensor callback fills the 4x4 rotation matrix, and mRotationMatrixP holds its
   * landscape-adjusted copy.
   */
  private final float[] mRotationMatrix = new float[16];
  private final float[] mRotationMatrixP = new float[16];
  private float[] orientationVals = new float[3];
  int orientation;
  
  private int filter = 0;   
  private boolean autoRotate = true;
  private boolean autoPan = true; 

  /**
   * Degrees added to yaw per frame while auto-rotating; its sign flips at the yaw limits and
   * follows the drift direction once friction starts.
   */
  private float cubeRotXInc = 0.2f;   
  private float cubeRotYInc = 0.2f;
  
  /**
   * Drift velocity in degrees per frame, added to the angles and decayed on each frame.
   */
  private float cubeRotDX;
  private float cubeRotDY;
  private float currentRotX;
  private float currentRotY;
  /**
   * beginX/Y is the touch-down point, while startDragX/Y is the position at the previous move
   * event.
   */
  private float beginX;
  private float beginY;
  private float startDragX;
  private float startDragY;
  long startDragTime;
  /**
   * Pixel change between the last two move events, not a rate; endDragEvent divides it by time.
   */
  private float dragVelocityX;
  private float dragVelocityY;
  
  /**
   * Projection field of view; it also scales drag speed, click-to-angle mapping and the limits set
   * in loadPanorama.
   */
  private float cubeFov = 85f;   
  private float defaultFov = 85f;   
  
    
  boolean useAR;
  boolean doDragFriction;
  
  Date dragDate;
  /**
   * Pixel thresholds on the last move delta that decide whether a drift keeps its vertical part.
   */
  private final float DRIFT_Y_TOLERANCE = 100f;
  private final float DRIFT_X_TOLERANCE = 100f;
  private final float TOUCH_SCALE = 0.2f;
     
  String[] pathPanoTextures;
  private Picture panorama;
  boolean isPanoLoaded;   
  float minVfov, maxVfov;
  float minHfov, maxHfov;
  int screenWidth;
  int screenHeight;
  boolean shouldLoadPanoTextures;
  
  float clickTheta;
  float clickPhi;
  
  public GLSurface(Context context) 
	{   
		super(context);
		this.setRenderer(this);		// Set the GLSurfaceView.Renderer to this instance.

		// Request focus, otherwise key/button presses are not handled.
		this.requestFocus();
		this.setFocusableInTouchMode(true);
		this.context = context;
        
        // Initialize GLEngine.
		this.cube = new GLEngine();
    
    orientationVals[0] = 1.0f;
    mRotationMatrix[4] = 1.0f;
    mRotationMatrix[8] = 1.0f;
    mRotationMatrix[12] = 1.0f;
    WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    // The display rotation is read once here and selects the landscape roll offset in onDrawFrame.
    orientation = wm.getDefaultDisplay().getRotation();
    
  } 
	
	public void startMotion() {
  }

  /**
   * A manual stop copies the shown angles into the touch angles so leaving AR does not jump the
   * view; the new dragDate restarts the 5-second idle wait before autoPan resumes rotation.
   */
  public void stopMotion(boolean manually) {
    if(manually) {
      cubeRotY = gyroRotY;
      cubeRotX = gyroRotX;
    }
    useAR = false;
    autoRotate = false;    
    dragDate = new Date();
  }

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
      useAR = true;
      SensorManager.getRotationMatrixFromVector(mRotationMatrix , event.values);      
      SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z,  mRotationMatrix);
      SensorManager.getOrientation( mRotationMatrix, orientationVals );
      // Converts the orientation from radians to degrees; yaw is offset by cubeRotX so a yaw set
      // by touch carries into AR mode.
      gyroRotX = (float)Math.toDegrees(orientationVals[0]) + cubeRotX;     
      gyroRotY = (float)Math.toDegrees(orientationVals[1]);
      gyroRotZ = (float)Math.toDegrees(orientationVals[2]);
    }
  }  
  
  /**
   * Only sets a flag, because the GL upload must run on the render thread in onDrawFrame.
   */
  public void loadTextures() {
    if(panorama != null) {
      shouldLoadPanoTextures = true;
    }
  }

  public void loadPanorama(Picture panorama) {
    this.panorama = panorama; 
    
    // Face order fixes the index each path gets in pathPanoTextures, which GLEngine receives as
    // is.
    String[] nameFaces = {"left", "front", "right", "back", "up", "down"};
    pathPanoTextures = new String[6];
    StringAdditional stringAdditional = new StringAdditional(true);
    
    for(int k=0; k<nameFaces.length; k++) {
      pathPanoTextures[k] = stringAdditional.getLocalPath(panorama.pictureGuid, nameFaces[k]+".jpg"); 
    }
    
    if(panorama.hfov < 360)  {
		  // The limit is half the covered angle minus half the view, so the view edge stops at the
		  // image edge; for example, hfov 180 with cubeFov 85 gives ±47.5°.
		  minHfov = -((float)panorama.hfov / 2f - cubeFov / 2f);
		  maxHfov = ((float)panorama.hfov / 2f - cubeFov / 2f);
    } else {
		  // The modulo in calculateRotation keeps yaw inside ±360, so these ±720 bounds never
		  // clamp.
		  minHfov = -720f;
		  maxHfov = 720f;
    }
    
    // This happens when hfov is below cubeFov. Yaw is then pinned at 0.
    if(minHfov > maxHfov) {
      maxHfov = 0f;
      minHfov = 0f;
    }
    
    // For example, vfov 120 gives ±17.5°, while vfov 60 gives 12.5 and -12.5, which the check
    // below pins to 0.
    if(panorama.vfov < 180)  {
		  minVfov = -((float)panorama.vfov / 2f - cubeFov / 2f);
		  maxVfov = ((float)panorama.vfov / 2f - cubeFov / 2f);
    } else {
		  minVfov = -90f;
		  maxVfov = 90f;
    }
    
    if(minVfov > maxVfov) {
      maxVfov = 0f;
      minVfov = 0f;
    }
      
    // Each new panorama starts centred and level.
    cubeRotX = 0f;
    cubeRotY = 0f;
    cubeRotZ = 0f;
        
    autoPan = true;
    
    loadTextures();
  }
    
	/**
	 * Called when the surface is created or recreated.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		gl.glEnable(GL10.GL_TEXTURE_2D);			//Enable Texture Mapping
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f); 	//Black Background
		
		cube.createTextures(gl);
	}

	/**
	 * Called when the surface changed size.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// set the viewport to be the entire window
		height = height == 0 ? 1 : height;
    this.screenWidth = width;
    this.screenHeight = height;
		gl.glViewport(0, 0, screenWidth, screenHeight);
		
		// set the projection matrix to be the identity matrix
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		// the aspect ration is the screen width and height
		GLU.gluPerspective(gl, 	// gl interface
				cubeFov, 					// field of view				
				(float)screenWidth / (float)screenHeight,  	// aspect ratio
				0.1f, 												// zNearPlane
				100.0f); 				// zFarPlane
		
		// set the model view matrix to the identity matrix
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

  private void getDeviceGLRotationMatrix(GL10 gl) {
    boolean landscape = orientation == Surface.ROTATION_270 || orientation == Surface.ROTATION_90;
    if(landscape) {
      // In landscape, rows 0 and 1 of the column-major matrix are swapped with one sign flipped,
      // which turns the frame 90° about Z in the direction that matches the display rotation.
      for(int i=0; i<mRotationMatrix.length; i++)
        mRotationMatrixP[i] = mRotationMatrix[i];
      if(orientation == Surface.ROTATION_90) {
        mRotationMatrixP[0] = -mRotationMatrix[1];
        mRotationMatrixP[4] = -mRotationMatrix[5];
        mRotationMatrixP[8] = -mRotationMatrix[9];
        mRotationMatrixP[1] = mRotationMatrix[0];
        mRotationMatrixP[5] = mRotationMatrix[4];
        mRotationMatrixP[9] = mRotationMatrix[8];
      } else {
        mRotationMatrixP[0] = mRotationMatrix[1];
        mRotationMatrixP[4] = mRotationMatrix[5];
        mRotationMatrixP[8] = mRotationMatrix[9];
        mRotationMatrixP[1] = -mRotationMatrix[0];
        mRotationMatrixP[5] = -mRotationMatrix[4];
        mRotationMatrixP[9] = -mRotationMatrix[8];
      }
      gl.glMultMatrixf(mRotationMatrixP, 0); 
    } else {
      gl.glMultMatrixf( mRotationMatrix, 0 );
    }    
    // The two zero-angle rotations change nothing; only the 90° turn about X takes effect.
    gl.glRotatef( 0f, 0.0f, 0.0f, 1.0f );
    gl.glRotatef( 0f, 0.0f, 1.0f, 0.0f );    
    gl.glRotatef( 90f, 1.0f, 0.0f, 0.0f );
  }

	/**
	 * Called to draw the current frame.
	 */
  @Override
	public void onDrawFrame(GL10 gl)
	{		
    // Clear Screen And Depth Buffer
    gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);	//Black Background
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    
    // Drawing
    gl.glLoadIdentity();						// Reset The Current Modelview Matrix		
		
    // Angles are updated before they are read below, so each frame shows the newest drift and
    // limits.
    calculateRotation();

    if(useAR)  
    {
      // In landscape, the roll gets a ±90° offset so the horizon matches the turned display.
      if(orientation == Surface.ROTATION_270) {
        gl.glRotatef(-90f + gyroRotZ, 0.0f, 0.0f, 1.0f);      
      } else if(orientation == Surface.ROTATION_90) {
        gl.glRotatef(90f + gyroRotZ, 0.0f, 0.0f, 1.0f);        
      } else {
        gl.glRotatef(gyroRotZ, 0.0f, 0.0f, 1.0f);      
      }
        gl.glRotatef(gyroRotY, 1.0f, 0.0f, 0.0f);
        
      gl.glRotatef(gyroRotX, 0.0f, 1.0f, 0.0f);     
    } else {
      // Rotation order is roll, then pitch, then yaw, the same as the AR branch.
      gl.glRotatef(cubeRotZ, 0.0f, 0.0f, 1.0f);      
      gl.glRotatef(cubeRotY, 1.0f, 0.0f, 0.0f);
      gl.glRotatef(cubeRotX, 0.0f, 1.0f, 0.0f);
      // Keeps the shown angles in the gyro fields so clicks map correctly outside AR mode.
      gyroRotX = cubeRotX;
      gyroRotY = cubeRotY;
      gyroRotZ = cubeRotZ;                                  
    } 
    if(shouldLoadPanoTextures) {
      // The flag is cleared before loading, so a loadTextures call during the upload triggers
      // another load on the next frame.
      shouldLoadPanoTextures = false;
      // The two hotspot textures go into slots 0 and 1 before the panorama faces.
      cube.loadHotspot(gl, R.drawable.tex_pola, 0, context);
      cube.loadHotspot(gl, R.drawable.hotspot3d, 1, context);
      cube.loadPanorama(gl, panorama, pathPanoTextures);
    }
		cube.draw(gl, filter);	        
	}
  
	/**
	 * Key releases go on to the view's default handling, so back reaches the activity.
	 */
  @Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
    return super.onKeyUp(keyCode, event);
	}

//***********************************************************************
// Event handlers
//***********************************************************************    
  
  float clickX = 0;
  float clickY = 0;
  /**
   * Counts touch-downs since the last resolved click; it reads 2 at release when a second tap
   * lands within the 300 ms single-click delay.
   */
  int clickCount = 0;

  long dragDuration;

  float dragDistance;

  /**
   * The Handler binds to the thread that builds the view, so the delayed single click runs there.
   */
  private Handler mHandler = new Handler();

  private void endDragEvent() {
    long endTime = System.currentTimeMillis();
    // Milliseconds since the last move event, floored at 1 to avoid division by zero.
    float elapsed = endTime - startDragTime;
    if (elapsed < 1) {
      elapsed = 1;
    }

    float directionX = dragVelocityX;
    float directionY = dragVelocityY;

    float dragDX = 0;
    float dragDY = 0;

    // Both axes drift when the last vertical delta is large or the horizontal delta is small; a
    // mostly horizontal flick keeps only its horizontal drift. For example, a last move of (150,
    // 40) over 10 ms gives dragDX 15 and dragDY 0, so yaw drifts -3.75° per frame.
    if(Math.abs(directionY) > DRIFT_Y_TOLERANCE || Math.abs(directionX) < DRIFT_X_TOLERANCE) {
      dragDX = directionX / elapsed;
      dragDY = directionY / elapsed;
    } else {
      dragDX = directionX / elapsed;
    }

    calculateDrift(dragDX, dragDY);

  }

  private void doubleClickEvent() {
    Hotspot hotspot = getHotspotClicked();
    // With no hotspot near the click, the activity picks a destination at the clicked angles;
    // otherwise it asks to delete the hotspot.
    if(hotspot == null) {
      Viewer360Activity activity = (Viewer360Activity)context;
      activity.selectHotspotDestination(clickTheta, clickPhi);
    } else {   
      Viewer360Activity activity = (Viewer360Activity)context;
      activity.confirmDeleteHotspot(hotspot);
    }
  }

  private Hotspot getHotspotClicked() {
    Hotspot hotspotClicked = null;
    // The first hotspot within 10° in both theta and phi wins. Theta is also compared shifted by
    // ±360 across the wrap, so a click at 355 matches a hotspot at 2.
    float hotspotEpsilon = 10.0f;
    if(panorama != null && panorama.hotspots != null && panorama.hotspots.size() > 0) 
      for(int i=0; hotspotClicked==null && i<panorama.hotspots.size(); i++) {
        Hotspot hotspot = panorama.hotspots.get(i);
        if(((hotspot.theta <= clickTheta + hotspotEpsilon && hotspot.theta >= clickTheta - hotspotEpsilon) ||
          (hotspot.theta <= clickTheta + 360f + hotspotEpsilon && hotspot.theta >= clickTheta + 360f - hotspotEpsilon) || 
          (hotspot.theta <= clickTheta - 360f + hotspotEpsilon && hotspot.theta >= clickTheta - 360f - hotspotEpsilon)) 
          &&
          hotspot.phi <= clickPhi + hotspotEpsilon && hotspot.phi >= clickPhi - hotspotEpsilon)
          hotspotClicked = hotspot;
      }
    return hotspotClicked;
  }
  private void clickEvent() {
    // Wraps a negative yaw into 0–360 before the hit test.
    if(this.gyroRotX < 0f) {
      this.gyroRotX += 360f;
    }
    Hotspot hotspot = getHotspotClicked();
    if(hotspot == null ) {      
      this.autoRotate = false;
      Viewer360Activity activity = (Viewer360Activity)context;
      activity.toogleToolbars();
    } else {
      this.autoRotate = false;
      this.autoPan = false;
      Viewer360Activity activity = (Viewer360Activity)context;
      activity.loadHotspot(hotspot);
    }
    // Resetting here ends the tap sequence after a single click fires.
    clickCount = 0;
  }

  private Runnable mUpdateTimeClicking = new Runnable() {
    public void run() {
      clickEvent();
    }
  };

	@Override
	public boolean onTouchEvent(MotionEvent e) 
	{
		// MotionEvent reports input details from the touch screen
		// and other input controls. 

		float x = e.getX();
		float y = e.getY();
		
		// If a touch begins on the screen
		if (e.getAction() == MotionEvent.ACTION_DOWN) 
		{		
			// Clears the old move delta so a tap without movement leaves no drift.
			this.dragVelocityX = 0;
			this.dragVelocityY = 0;

      this.startDragX = x;
			this.beginX = x;
      this.startDragY = y;
			this.beginY = y;
			
			// The drag is measured from the touch-down point against these snapshot angles, so
			// angles do not build up between move events.
			currentRotX = cubeRotX;
			currentRotY = cubeRotY;
      autoRotate = false;
      this.dragDate = new Date();
      clickCount++;
		} 
		else if (e.getAction() == MotionEvent.ACTION_MOVE) 
		{
			this.dragVelocityX = x - startDragX;
      this.dragVelocityY = y - startDragY;
			
			float dx = x - beginX;
			float dy = y - beginY;

      calculateDrag(dx, dy);

      // Time of the last move; endDragEvent measures elapsed time from here.
      this.startDragTime = System.currentTimeMillis();

      this.startDragX = x;
      this.startDragY = y;
		}
    else if (e.getAction() == MotionEvent.ACTION_UP)
    {
      this.clickX = x;
      this.clickY = y;
      // A pending single click is cancelled on each release; a second tap then becomes a double
      // click instead.
      mHandler.removeCallbacks(mUpdateTimeClicking);

      this.dragDuration = new Date().getTime() - this.dragDate.getTime();

      this.dragDistance = this.clickX - this.beginX;

      // Restarts the idle timer that autoPan waits on in calculateRotation.
      this.dragDate = new Date();
      // Maps the pixel offset from the screen centre to an angle. For example, width 1080 and
      // clickX 810 give 270/1080 × 85 × 0.75 ≈ 15.9° added to yaw; the integer halving of the
      // width drops a fraction.
      this.clickTheta = this.gyroRotX + ((this.clickX - this.screenWidth / 2) / this.screenWidth * this.cubeFov * 3f/4f);
      this.clickPhi = this.gyroRotY + ((this.clickY - this.screenHeight / 2) / this.screenHeight * this.cubeFov * 4f/3f);
      clickTheta = clickTheta < 0f ? clickTheta+360f : clickTheta;
      // Theta is made non-negative and phi is clamped to the poles.
      clickPhi = clickPhi < -90f ? -90f : clickPhi > 90f ? 90f : clickPhi;

      if(clickCount == 2) {
        doubleClickEvent();
        clickCount = 0;
      } else if(dragDuration < 300 && !(Math.abs(dragDistance) > 10)) {
        mHandler.postDelayed(mUpdateTimeClicking, 300);
      } else {      
        endDragEvent();
        clickCount = 0;
      }
    }
			
		return true;
	}

  private synchronized void calculateRotation()
  {
    // Drift is applied and then decayed: yaw by 1/15 and pitch by 10% per frame. A yaw drift of
    // 3.75 falls below 0.02 after about 76 frames.
    cubeRotX += cubeRotDX;
    cubeRotY += cubeRotDY;
    float decaX = 0.06666667f;
    float decaY = 0.5f * 0.2f;
    cubeRotDX *= 1.0-decaX;
    cubeRotDY *= 1.0-decaY;

    // Auto-rotation advances yaw and eases pitch toward 0 by 0.2° per frame without overshooting.
    if(!useAR && autoRotate)
    {
      // Increase cube rotation by rotational increments.
      cubeRotX += cubeRotXInc;
      if(cubeRotY > 0) {
        cubeRotY -= Math.abs(cubeRotYInc);
        if(cubeRotY < 0)
          cubeRotY = 0;
      } else if(cubeRotY < 0) {
        cubeRotY += Math.abs(cubeRotYInc);
        if(cubeRotY > 0)
          cubeRotY = 0;
      }
    } else if(doDragFriction) {
      // Sets the later auto-rotation direction to match the drift, and ends friction once both
      // speeds drop below 0.02.
      cubeRotXInc = cubeRotDX < 0 ? -Math.abs(cubeRotXInc) : Math.abs(cubeRotXInc);
      if(Math.abs(cubeRotDX) < 0.02 && Math.abs(cubeRotDY) < 0.02) {
        doDragFriction = false;
        cubeRotDX = 0.0f;
        cubeRotDY = 0.0f;
      }
    } else if (autoPan && !autoRotate) {
      Date d = new Date();
      // With autoPan on, rotation resumes after 5 seconds without a touch.
      if(d.getTime() - dragDate.getTime() > 5000) {
        autoRotate = true;
      }
    }
    // Java % keeps the sign, so the angles stay inside (-360, 360) before clamping.
    cubeRotX %= 360f;
    cubeRotY %= 360f;
    if(cubeRotY < minVfov) {
      cubeRotY = minVfov;
    } else if(cubeRotY > maxVfov) {
      cubeRotY = maxVfov;
    }
    if(cubeRotX < minHfov) {
      cubeRotX = minHfov;
      // Reversing the increment makes auto-rotation bounce between the yaw limits.
      cubeRotXInc = -cubeRotXInc;
    } else if(cubeRotX > maxHfov) {
      cubeRotX = maxHfov;
      cubeRotXInc = -cubeRotXInc;
    }
  }

  private synchronized void calculateDrag(float dx, float dy) {
    autoRotate = false;
    // Each pixel is 0.2° at the default field of view, and dragging right lowers yaw; a 100 px
    // drag turns the view by 20°.
    cubeRotX = currentRotX - dx*TOUCH_SCALE*cubeFov/defaultFov;
    cubeRotY = currentRotY - dy*TOUCH_SCALE*cubeFov/defaultFov;
  }

  private synchronized void calculateDrift(float dx, float dy) {
    // Converts pixels per millisecond into degrees per frame by dividing by 4 and scaling by the
    // field-of-view ratio.
    cubeRotDX = -dx/4*cubeFov/defaultFov;
    cubeRotDY = -dy/4*cubeFov/defaultFov;
    doDragFriction = true;
  }  

  public void addHotspot(Hotspot hotspot) {
    // Updates both the picture list here and the one GLEngine draws from.
    panorama.hotspots.add(hotspot);
    cube.panorama.hotspots.add(hotspot);
  }

  public void deleteHotspot(Hotspot hotspot) {
    panorama.hotspots.remove(hotspot);
    cube.panorama.hotspots.remove(hotspot);
  }
}
