/*
 * Turns the phone into a spinner: each rotation-vector sensor event reports how far the device
 * turned, and the content view is rotated back by the angle SpinManager accumulates. onCreate
 * reads the "spinurl" extra to choose an asset folder and a mode, reads the slice count, sizes and
 * positions every image relative to screen width, and loads the pictures. onResume registers the
 * sensor. Each event goes through setVectorDegree into SpinManager, then updateSpinObject runs a
 * per-mode state machine that starts and stops looping audio, swaps wheel images or shows RPM, and
 * picks a result picture when spinning stops. One MediaPlayer held in mAudio is shared by
 * playAudio, stopAudio and the lifecycle callbacks.
 */
package ph.com.mivelin.hularing.hularing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SpinActivity extends Activity implements SensorEventListener {
    /**
     * Converts sensor timestamps from nanoseconds to seconds, e.g. 1,500,000,000 ns × NS2S = 1.5
     * s.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;

    //Sensor to capture quaternion changes
    private SensorManager mSensorManager = null;
    /**
     * Previous 4x4 rotation matrix, so each sensor event can be measured as a change from the last
     * one; onCreate sets it to identity before any event arrives.
     */
    private float[] m_rotationMatrix = new float[16];
    private SpinManager m_spinmanager = null;
    /**
     * Oracle mode only: the manager's counter value at the last wheel-image swap; another swap
     * happens once the counter moves more than 2π past it.
     */
    private double lastRevcount = 0.0;
    private ImageView mWheel;
    /**
     * 0 after a stop, 1 once looping "bg" audio has started, 2 when the manager reports a nonzero
     * inertia mode.
     */
    private int spinstate = 0;
    /**
     * 1 = oracle, 2 = spin, 3 = roulette or drink; stays 0 if the extra matches none, and then
     * updateSpinObject only rotates the view.
     */
    private int spinmode = 0;
    /**
     * In oracle mode, set to 1 when a spin starts so the stop branch shows a result even if the
     * counter is below its threshold.
     */
    private int resetFlag = 0;
    /**
     * Number of equal slices the wheel is divided into for picking a result image; defaults to 8
     * if cuts.txt can't be read.
     */
    private int numcuts = 8;
    /**
     * Asset folder name for this session, used to build result-image and audio paths.
     */
    private String sourceUrl="";
    /**
     * The only player; null when no sound is loaded.
     */
    MediaPlayer mAudio = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_spin);


        View tmpContentView = findViewById(R.id.fullscreen_content);

        // Hide the system UI.
        tmpContentView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        tmpContentView.setBackgroundColor(Color.TRANSPARENT);

        // Defaults to "drink" when the intent carries no usable extra; a missing extra gives null,
        // handled just below.
        String tmpsuburl="drink";
        try
        {
            Intent intent = getIntent();
            tmpsuburl= intent.getStringExtra("spinurl");
        }catch (Exception e){

        }
        if(tmpsuburl==null){
            tmpsuburl="drink";
        }
        // Matched by suffix, so "games/oracle" becomes "oracle" with mode 1; roulette and drink
        // share mode 3 and differ only in whether a result sound plays; an unmatched value is kept
        // as the folder name with mode 0.
        if(tmpsuburl.endsWith("roulette")){
            tmpsuburl="roulette";
            spinmode = 3;
        }else if(tmpsuburl.endsWith("oracle")){
            tmpsuburl="oracle";
            spinmode = 1;
        }else if(tmpsuburl.endsWith("spin")){
            tmpsuburl="spin";
            spinmode = 2;
        }else if(tmpsuburl.endsWith("drink")){
            tmpsuburl="drink";
            spinmode = 3;
        }
        sourceUrl=tmpsuburl;
        // loadFile joins lines without separators, so a file holding "12" on one line gives 12;
        // any non-digit content makes parseInt throw here.
        numcuts = Integer.parseInt(loadFile("img/"+tmpsuburl+"/cuts.txt"));

        //set up sensor listener
        m_spinmanager = new SpinManager();

        // Starting from identity means the first event's change is measured against an unrotated
        // reference.
        Matrix.setIdentityM(m_rotationMatrix,0);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize includes the area under the system bars, matching the immersive full-screen
        // layout; older versions fall back to getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }

        // Box is 80% of screen width; the message keeps a 280:381 aspect, e.g. width 1080 gives
        // box 864 and message height 1175.
        double boxsize=0.8*size.x;
        double messagesize=381*boxsize/280;
            tmpContentView = findViewById(R.id.imgAgain);
            tmpContentView.getLayoutParams().width= (int) (boxsize);
            tmpContentView.getLayoutParams().height=(int) (size.x*0.24);
            tmpContentView.setBackgroundColor(Color.TRANSPARENT);
            // Places the "again" image near the bottom: on a 1080×1920 screen the top margin is
            // 1920 − 209.5 − 20 = 1690 and height 259; left margin 108 centers the 864-wide box.
            double top_margin=size.y-size.x*0.194-20;
            double left_margin=size.x*0.1;

            // Margins are copied into new FrameLayout params so the view is positioned by its
            // offset from the parent's top-left corner.
            ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(tmpContentView.getLayoutParams());
            marginParams.setMargins((int) left_margin, (int) top_margin, 0, 0);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(marginParams);
            tmpContentView.setLayoutParams(layoutParams);
            tmpContentView.requestLayout();

        //Set size for components
            tmpContentView = findViewById(R.id.imgTitle);
            tmpContentView.getLayoutParams().width= (int) (boxsize);
            // Title height is 74/300 of the box width, e.g. 213 for a 864 box, and it sits 20 px
            // below the top.
            tmpContentView.getLayoutParams().height=(int) (74*boxsize/300);
            tmpContentView.setBackgroundColor(Color.TRANSPARENT);
            top_margin=20.0;
            left_margin=(size.x-boxsize)/2;

            marginParams = new ViewGroup.MarginLayoutParams(tmpContentView.getLayoutParams());
            marginParams.setMargins((int) left_margin, (int) top_margin, 0, 0);
            layoutParams = new FrameLayout.LayoutParams(marginParams);
            tmpContentView.setLayoutParams(layoutParams);
            tmpContentView.requestLayout();


        //Set size for components
         tmpContentView = findViewById(R.id.imgMsg);
        tmpContentView.getLayoutParams().width= (int) (boxsize);
        tmpContentView.getLayoutParams().height=(int) (messagesize);
        tmpContentView.setBackgroundColor(Color.TRANSPARENT);
        // Centers the message vertically: (1920 − 1175.7) / 2 ≈ 372 on a 1080×1920 screen.
        top_margin=(size.y-messagesize)/2;
        left_margin=(size.x-boxsize)/2;

        marginParams = new ViewGroup.MarginLayoutParams(tmpContentView.getLayoutParams());
        marginParams.setMargins((int) left_margin, (int) top_margin, 0, 0);
        layoutParams = new FrameLayout.LayoutParams(marginParams);
        tmpContentView.setLayoutParams(layoutParams);
        tmpContentView.requestLayout();

        // Tapping the message dismisses the overlays and restores full brightness.
        tmpContentView.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hidepopup();
                }
        });

        //Set size for components
        tmpContentView = findViewById(R.id.imgResult);
        tmpContentView.getLayoutParams().width= (int) (boxsize);
        tmpContentView.getLayoutParams().height=(int) (boxsize);
        tmpContentView.setBackgroundColor(Color.TRANSPARENT);
        // Square result box centered on screen, e.g. top 528 and left 108 for 1080×1920; these
        // same margins are reused for the wheel, RPM label and extra wheels so they all overlap
        // exactly.
        top_margin=(size.y-boxsize)/2;
        left_margin=(size.x-boxsize)/2;

        marginParams = new ViewGroup.MarginLayoutParams(tmpContentView.getLayoutParams());
        marginParams.setMargins((int) left_margin, (int) top_margin, 0, 0);
        layoutParams = new FrameLayout.LayoutParams(marginParams);
        tmpContentView.setLayoutParams(layoutParams);
        tmpContentView.requestLayout();

        //Set size for components
        tmpContentView = findViewById(R.id.wheel);
        tmpContentView.getLayoutParams().width= (int) (boxsize);
        tmpContentView.getLayoutParams().height=(int) (boxsize);
        tmpContentView.setBackgroundColor(Color.TRANSPARENT);
        marginParams = new ViewGroup.MarginLayoutParams(tmpContentView.getLayoutParams());
        marginParams.setMargins((int) left_margin, (int) top_margin, 0, 0);
        RelativeLayout.LayoutParams wheellayoutParams = new RelativeLayout.LayoutParams(marginParams);
        tmpContentView.setLayoutParams(wheellayoutParams);
        tmpContentView.requestLayout();


        // Each mode's folder supplies its own background, title, message and wheel pictures.
        loadImgFromAsset(R.id.imgBg,"img/"+tmpsuburl+"/bg.jpg");
        loadImgFromAsset(R.id.imgTitle,"img/"+tmpsuburl+"/title.png");
        loadImgFromAsset(R.id.imgMsg,"img/"+tmpsuburl+"/message.png");
        loadImgFromAsset(R.id.wheel,"img/"+tmpsuburl+"/wheel.png");

        // The arrow is a square 30% of screen width, centered horizontally, raised by 40% of its
        // size above the wheel's top edge, e.g. size 324, top 528 − 129.6 ≈ 398, left 378.
        if(spinmode==3){
            m_spinmanager.setReturnToZero(0);
            m_spinmanager.setInertia(1);

            tmpContentView = findViewById(R.id.imgArrow);
            tmpContentView.getLayoutParams().width= (int) (size.x*0.3);
            tmpContentView.getLayoutParams().height=tmpContentView.getLayoutParams().width;
            top_margin=((size.y-boxsize)*0.5)-tmpContentView.getLayoutParams().width*0.4;
            left_margin=size.x*0.5-tmpContentView.getLayoutParams().width*0.5;

            marginParams = new ViewGroup.MarginLayoutParams(tmpContentView.getLayoutParams());
            marginParams.setMargins((int) left_margin, (int) top_margin, 0, 0);
            layoutParams = new FrameLayout.LayoutParams(marginParams);
            tmpContentView.setLayoutParams(layoutParams);
            tmpContentView.requestLayout();
        }else if(spinmode==1 || spinmode==2){
            if(spinmode==2){
                // Fits the label so three digits fill at most half the box; resizeText then shows
                // "0".
                resizeText(R.id.lblRPM,"999",(int) (boxsize/2));
                tmpContentView = findViewById(R.id.lblRPM);
                tmpContentView.getLayoutParams().width= (int) (boxsize);
                tmpContentView.getLayoutParams().height=(int) (boxsize);
                tmpContentView.setBackgroundColor(Color.TRANSPARENT);
                tmpContentView.setVisibility(View.VISIBLE);

                marginParams = new ViewGroup.MarginLayoutParams(tmpContentView.getLayoutParams());
                marginParams.setMargins((int) left_margin, (int) top_margin, 0, 0);
                wheellayoutParams = new RelativeLayout.LayoutParams(marginParams);
                tmpContentView.setLayoutParams(wheellayoutParams);
                tmpContentView.requestLayout();
            }
            // wheela, wheelb and wheelc are stacked on the wheel's square; wheelb and wheelc reuse
            // the same margin object.
            tmpContentView = findViewById(R.id.wheela);
            tmpContentView.getLayoutParams().width= (int) (boxsize);
            tmpContentView.getLayoutParams().height=(int) (boxsize);
            tmpContentView.setBackgroundColor(Color.TRANSPARENT);

            marginParams = new ViewGroup.MarginLayoutParams(tmpContentView.getLayoutParams());
            marginParams.setMargins((int) left_margin, (int) top_margin, 0, 0);
            wheellayoutParams = new RelativeLayout.LayoutParams(marginParams);
            tmpContentView.setLayoutParams(wheellayoutParams);
            tmpContentView.requestLayout();

            tmpContentView = findViewById(R.id.wheelb);
            tmpContentView.getLayoutParams().width= (int) (boxsize);
            tmpContentView.getLayoutParams().height=(int) (boxsize);
            tmpContentView.setBackgroundColor(Color.TRANSPARENT);

            wheellayoutParams = new RelativeLayout.LayoutParams(marginParams);
            tmpContentView.setLayoutParams(wheellayoutParams);
            tmpContentView.requestLayout();

            tmpContentView = findViewById(R.id.wheelc);
            tmpContentView.getLayoutParams().width= (int) (boxsize);
            tmpContentView.getLayoutParams().height=(int) (boxsize);
            tmpContentView.setBackgroundColor(Color.TRANSPARENT);

            wheellayoutParams = new RelativeLayout.LayoutParams(marginParams);
            tmpContentView.setLayoutParams(wheellayoutParams);
            tmpContentView.requestLayout();


            // Spin mode swaps 1/2/3.png by speed, while oracle uses wheela/b/c.png picked at
            // random.
            if(spinmode==2) {
                loadImgFromAsset(R.id.wheela, "img/" + tmpsuburl + "/1.png");
                loadImgFromAsset(R.id.wheelb, "img/" + tmpsuburl + "/2.png");
                loadImgFromAsset(R.id.wheelc, "img/" + tmpsuburl + "/3.png");
            }else {
                loadImgFromAsset(R.id.wheela, "img/" + tmpsuburl + "/wheela.png");
                loadImgFromAsset(R.id.wheelb, "img/" + tmpsuburl + "/wheelb.png");
                loadImgFromAsset(R.id.wheelc, "img/" + tmpsuburl + "/wheelc.png");
            }
        }
    }

    /**
     * Only the rotation-vector sensor is registered, at the fastest rate, so every delivered event
     * goes through setVectorDegree.
     */
    private void startListener() {
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mSensorManager
                    .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
    }
    /**
     * Removes every registration for this listener, so no events arrive while paused.
     */
    private void stopListener() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Events of any other type return without touching the view or state.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                // Process z-axis rotation.
                m_spinmanager.setRadPerSec(event.values[2]);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                setVectorDegree(event.values, event.timestamp);
                break;
            default:
                return;
        }


        // Refreshes rotation and mode state after every handled event.
        updateSpinObject();
    }

    /**
     * Rotates the view first, then updates the mode's state machine; thresholds are in the
     * manager's counter units compared with multiples of π, e.g. 0.9π ≈ 2.83.
     */
    private void updateSpinObject() {
        orientObject((float) Math.toDegrees(m_spinmanager.getAngle()));

        if (spinmode == 1){         //This is for the Oracle
            if(m_spinmanager.isStopped() != 0) {
                stopAudio();
                spinstate=0;
                // resetFlag lets a stop show a result even when the counter stayed below 0.9π.
                if (m_spinmanager.getCurRevCount() > (0.9 * Math.PI)   || resetFlag ==1) {
                    playAudio("result",0);
                    m_spinmanager.resetCounter();
                    // (int)(270·r + 1) gives 1..270, so the angle is 46..315; with 8 slices that
                    // maps to indices 1..7 in showpopup.
                    int angle = (int) (270.0 * Math.random() + 1.0) + 45;
                    showpopup(angle);
                    resetFlag = 0;
                    lastRevcount=0.0;
                }
            }else{
                // The first event past the threshold starts looping audio and hides the previous
                // result; later events react to the manager's inertia mode.
                if (m_spinmanager.getCurRevCount() > (0.9 * Math.PI)){
                    if (spinstate == 0) {
                        hidepopup();
                        playAudio("bg",1);
                        spinstate=1;
                        resetFlag =1;
                    }else{
                        if(m_spinmanager.getInertiaMode() !=0){
                            spinstate=2;
                            stopAudio();
                        }else if (spinstate !=1){
                            spinstate=1;
                            playAudio("bg",1);
                        }
                    }

                    if ((m_spinmanager.getCurRevCount()-lastRevcount) > 2*Math.PI){
                        lastRevcount=m_spinmanager.getCurRevCount();
                        // (int)(4·r + 1) yields 1..4, so any of the four wheel images can appear,
                        // including the current one.
                        showWheel((int) (4*Math.random()+1));
                    }
                }
            }
        }else if(spinmode == 2){    //This is for the Spinning Wheel
            double tmpRPM=0.0;
            // On stop, the counter is reset and the peak rate of the spin is shown, with the title
            // overlay.
            if(m_spinmanager.isStopped() != 0) {
                spinstate=0;
                stopAudio();
                m_spinmanager.resetCounter();
                tmpRPM=m_spinmanager.getMaxRate();
                showtitle();
                resetFlag = 1;
            }else{
                // Crossing π starts a new spin: the peak rate is cleared so the next stop reports
                // only this spin's maximum.
                if (m_spinmanager.getCurRevCount() > (1 * Math.PI)){
                    if(spinstate == 0){
                        m_spinmanager.resetMaxRate();
                        resetFlag = 0;
                        playAudio("bg",1);
                        spinstate =1;
                        hidepopup();
                    }else{
                        if(m_spinmanager.getInertiaMode() !=0){
                            spinstate=2;
                            stopAudio();
                        }else if (spinstate !=1){
                            playAudio("bg",1);
                            spinstate=1;
                        }
                    }
                }
                // While spinning the label tracks the live rate; showRPM converts it to
                // revolutions per minute.
                tmpRPM=m_spinmanager.getCurrentRate();
            }

            showRPM(tmpRPM);
        }else if(spinmode == 3){    //This is for the Roulette Wheel
            if(m_spinmanager.isStopped() != 0) {
                spinstate=0;
                stopAudio();
                // Only a turn beyond 0.5π counts as a spin; the result slice comes from the
                // manager's final angle converted to degrees.
                if (m_spinmanager.getCurRevCount() > (0.5 * Math.PI)){
                    // Only the drink folder plays a result sound.
                    if(sourceUrl.equals("drink")) {
                        playAudio("result", 0);
                    }
                    m_spinmanager.resetCounter();
                    double angleDegree = m_spinmanager.getAngle()*180.0/Math.PI;
                    showpopup(angleDegree);
                }
            }else{
                if (m_spinmanager.getCurRevCount() > (0.5 * Math.PI)){
                    if (spinstate == 0){
                        spinstate=1;
                        playAudio("bg",1);
                        hidepopup();
                    }else{
                        if(m_spinmanager.getInertiaMode() !=0){
                            spinstate=2;
                        }else if (spinstate !=1){
                            playAudio("bg",1);
                            spinstate=1;
                        }
                    }
                }
            }

        }
    }

    /**
     * Turns the rotation vector into a matrix, then getAngleChange compares it with the previous
     * matrix; element 0 is the rotation about the z axis, passed to the manager in radians with
     * the event time in seconds.
     */
    private void setVectorDegree(float[] sensor, double timestamp) {
        float[] anglechange = new float[4];
        float[] tmpmatrix = new float[16];
        SensorManager.getRotationMatrixFromVector(tmpmatrix, sensor);
        SensorManager.getAngleChange(anglechange, tmpmatrix, m_rotationMatrix);
        // The new matrix becomes the reference for the next event's change.
        m_rotationMatrix = tmpmatrix.clone();
        m_spinmanager.setDeltaRad(anglechange[0], timestamp * NS2S);

    }

    /**
     * Rotates the whole content view by the negative angle, counter to the measured spin;
     * exceptions from the lookup are ignored.
     */
    private void orientObject(float azimuthDegrees) {
        try{
            View tmpContentView= findViewById(R.id.fullscreen_content);
            tmpContentView.setRotation(-azimuthDegrees);
        }catch (Exception e){}
    }

    /**
     * On an IOException the view keeps whatever image it already had, and the error is logged.
     */
    private void loadImgFromAsset(int imgid,String path){
        try {
            InputStream img = getAssets().open(path);
            Drawable d = Drawable.createFromStream(img, null);
            img.close();
            // set image to ImageView
            ImageView tmpImg=(ImageView) findViewById(imgid);
            tmpImg.setImageDrawable(d);

        } catch(IOException e) {
            Log.d("Error", e.getMessage());
        }

    }

    /**
     * Reapplies immersive flags whenever the window regains focus, since the system can clear them
     * while focus is elsewhere.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Hide the status bar.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

                        // Hide the nav bar and status bar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN

                        // Keep the bars hidden after user interaction
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Resumes sensor input and any player paused in onPause; a player released there is null and
     * stays silent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startListener();
        if (mAudio != null) {
            mAudio.start();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        stopListener();
        if (mAudio != null) {
            // A finished one-shot sound is released, so resume does not play it again.
            if (mAudio.isPlaying()) mAudio.pause();
            else { mAudio.release(); mAudio = null; }
        }
    }

    /**
     * Frees the player so no native media resources outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAudio != null) {
            mAudio.release();
            mAudio = null;
        }
    }

    /**
     * Starts at 50 sp and shrinks by 1 until the text's measured width fits maxWidth; the label
     * then shows "0" at that fitted size.
     */
    private void resizeText(int textid,String text, int maxWidth ){
        TextView tmpContentView = (TextView) findViewById(textid);
        tmpContentView.setText(text);
        int size=50;
        tmpContentView.setTextSize(size);
        while(tmpContentView.getPaint().measureText(text) > maxWidth) {
            size-=1;
            tmpContentView.setTextSize(size);
        }
        tmpContentView.setText("0");
    }

    /**
     * Exactly one of the four wheel views is made visible: 1 = wheel, 2 = wheela, 3 = wheelb, any
     * other value = wheelc.
     */
    private void showWheel(int wheelIndex){
        int wheel,wheela,wheelb,wheelc;
        wheel=wheela=wheelb=wheelc=View.INVISIBLE;
        if (wheelIndex == 1){
            wheel=View.VISIBLE;
        }else if (wheelIndex == 2){
            wheela=View.VISIBLE;
        }else if (wheelIndex == 3){
            wheelb=View.VISIBLE;
        }else{
            wheelc=View.VISIBLE;
        }
        View tmpView;
        tmpView=findViewById(R.id.wheel);
        tmpView.setVisibility(wheel);
        tmpView=findViewById(R.id.wheela);
        tmpView.setVisibility(wheela);
        tmpView=findViewById(R.id.wheelb);
        tmpView.setVisibility(wheelb);
        tmpView=findViewById(R.id.wheelc);
        tmpView.setVisibility(wheelc);
    }

    /**
     * Rad/s × 30/π gives RPM, e.g. 20 rad/s → 190.99 → 191, which is over 100 but not 200, so
     * wheela shows; abs makes direction irrelevant.
     */
    private void showRPM(Double newval){
        int rpmval=(int)Math.round(Math.abs(newval)*30.0/Math.PI);
        TextView tmpContentView = (TextView) findViewById(R.id.lblRPM);
        tmpContentView.setText(""+rpmval);
        int wheelIndex = 1;
        if(rpmval>300)wheelIndex = 4;
        else if(rpmval>200)wheelIndex = 3;
        else if(rpmval>100)wheelIndex = 2;
        showWheel(wheelIndex);
    }
    /**
     * Dims the background and, outside spin mode, the wheel to half opacity while the title shows;
     * the arrow is hidden too.
     */
    private void showtitle(){
        ImageView tmpImg;
        findViewById(R.id.imgTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.imgMsg).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgResult).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgArrow).setVisibility(View.INVISIBLE);
        tmpImg=(ImageView) findViewById(R.id.imgBg);
        tmpImg.setAlpha(0.5f);

        if(spinmode!=2) {
            tmpImg = (ImageView) findViewById(R.id.wheel);
            tmpImg.setAlpha(0.5f);
        }
    }
    /**
     * Maps an angle to a slice image: e.g. with 8 cuts, −30° normalizes to 330°, floor(8·330/360)
     * = 7, so "img/<folder>/7.png" is loaded; indices run 0 to numcuts − 1.
     */
    private void showpopup(double angleDeg){
        showtitle();
        findViewById(R.id.imgMsg).setVisibility(View.INVISIBLE);

        // Normalize the angle into [0, 360)
        double tmpangle = angleDeg;
        while(tmpangle<0.0) tmpangle+=360.0;
        while(tmpangle>=360.0) tmpangle-=360.0;

        int index = (int) Math.round(Math.floor(numcuts * tmpangle / 360.0));
        loadImgFromAsset(R.id.imgResult,"img/"+sourceUrl+"/"+index+".png");
        findViewById(R.id.imgResult).setVisibility(View.VISIBLE);
        if(spinmode == 3) findViewById(R.id.imgAgain).setVisibility(View.VISIBLE);
    }
    /**
     * Restores full opacity and hides every overlay; only roulette mode brings the arrow back.
     */
    private void hidepopup(){
        ImageView tmpImg;
        tmpImg=(ImageView) findViewById(R.id.wheel);
        tmpImg.setAlpha(1.0f);
        tmpImg=(ImageView) findViewById(R.id.imgBg);
        tmpImg.setAlpha(1.0f);
        findViewById(R.id.imgTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgMsg).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgResult).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgAgain).setVisibility(View.INVISIBLE);
        if(spinmode == 3) findViewById(R.id.imgArrow).setVisibility(View.VISIBLE);
    }
    /**
     * Returns the file's lines joined with no separators, or "8" if any exception occurs while
     * reading.
     */
    private String loadFile(String file) {
        String s="8";
        try {
            StringBuilder buf=new StringBuilder();
            InputStream stream;

            stream = getResources().getAssets().open(file);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String str;

            while ((str=in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
            stream.close();
            return buf.toString();
        } catch (Exception e) {}
        return s;
    }

    /**
     * Stops looping audio before leaving; a one-shot result sound is left to finish.
     */
    @Override
    public void onBackPressed() {
        stopAudio();
        super.onBackPressed();
    }

    /**
     * Looks up audio/<folder>/<id>.snd; if that asset can't be opened, the exception is thrown
     * before the old player is touched, so it keeps playing.
     */
    public void playAudio(String audioid,int looped){
        Log.e("Audio", "Play "+audioid);
        try {
            AssetFileDescriptor fd = getAssets().openFd("audio/" + sourceUrl + "/"+audioid+".snd");
            try {
                // The previous player is stopped and released before a new one is created, so only
                // one sound plays at a time.
                if (mAudio != null) {
                    mAudio.stop();
                    mAudio.release();
                    mAudio = null;
                }
            }catch(Exception e){Log.e("Audio", e.getMessage());}

            mAudio = new MediaPlayer();
            try {
                mAudio.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }catch(Exception e){Log.e("Audio", e.getMessage() );}
            fd.close();
            mAudio.prepare();
            // A nonzero looped argument repeats the sound until stopAudio.
            if(looped!=0) mAudio.setLooping(true);
            mAudio.start();
        }catch(Exception e){Log.e("Audio", e.getMessage() );}
    }
    /**
     * Only a looping player is stopped and released; a non-looping one returns early, keeps
     * playing and stays in mAudio.
     */
    public void stopAudio(){
        try{
            if (mAudio != null) {
                if(mAudio.isLooping()) {
                    mAudio.stop();
                    mAudio.release();
                }else return;
            }
            mAudio = null;
        }catch(Exception e){}
    }
}
