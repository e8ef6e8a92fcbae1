/*
 * Robolectric tests that start SpinActivity from the manifest's launcher intent, optionally with a
 * "spinurl" extra. They feed it synthetic rotation-vector readings and then check its views, its
 * media player and its sensor registration. setUp must run before any launch, so the sensor exists
 * and the shadow media player accepts data sources. launch replaces controller and activity.
 * phoneAngle and timestamp are not reset between launches, so later readings in a test continue
 * from where the last ones left off. turn and holdUntil drive time one 10 ms reading at a time,
 * and shows compares a view's bitmap pixel by pixel with an asset.
 */
package ph.com.mivelin.hularing.hularing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

/** The jobs of SpinActivity, each started as Android starts it: from the launcher entry of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SpinActivityTest {
    /**
     * Each synthetic reading stands for 10 ms: the angle advances by rate times 0.01, and the
     * timestamp advances by 10,000,000 ns.
     */
    private static final double STEP_SECONDS = 0.01;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private ShadowSensorManager sensors;
    private ActivityController<SpinActivity> controller;
    private SpinActivity activity;
    /**
     * Both accumulate across every turn call in a test, including calls after a relaunch, so
     * timestamps keep increasing for each new activity.
     */
    private double phoneAngle = 0;
    private long timestamp = 1000000000L;

    @Before
    public void setUp() {
        // The host's part: the phone has a rotation-vector sensor, and the media player knows the sounds.
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(rotationVector);
        // Gives every data source a default MediaInfo, so the shadow player can load whatever
        // sound the activity sets.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    private Intent launcherIntent() {
        // Resolves the same launcher intent that Android uses; the first test checks that it names
        // SpinActivity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private void launch(String spinurl) {
        Intent intent = launcherIntent();
        // With null the extra is absent, which is the default drink wheel path.
        if (spinurl != null) intent.putExtra("spinurl", spinurl);
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // sensor listener is already registered afterwards.
        controller = Robolectric.buildActivity(SpinActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Hands the registered listeners readings of the phone turning about its z axis at the given rate. */
    private void turn(double radPerSec, int readings) {
        for (int i = 0; i < readings; i++) {
            phoneAngle += radPerSec * STEP_SECONDS;
            timestamp += (long) (STEP_SECONDS * 1e9);
            // Unit quaternion for a rotation about z by phoneAngle: (0, 0, sin θ/2, cos θ/2). For
            // example, turn(3, 20) reaches θ = 0.6 rad.
            float[] quaternion = {0f, 0f, (float) Math.sin(phoneAngle / 2), (float) Math.cos(phoneAngle / 2)};
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationVector)
                    .setTimestamp(timestamp).setValues(quaternion).build());
        }
    }

    /** Holds the phone still until the condition holds, or fails after the given number of readings. */
    private void holdUntil(BooleanSupplier condition, int readings) {
        // The condition is checked before each still reading, so no reading is sent if it already
        // holds.
        for (int i = 0; i < readings && !condition.getAsBoolean(); i++) turn(0, 1);
        assertTrue(condition.getAsBoolean());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private float rotation() {
        return view(R.id.fullscreen_content).getRotation();
    }

    private Bitmap asset(String path) throws IOException {
        try (InputStream in = activity.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private boolean shows(int id, String path) throws IOException {
        ImageView image = (ImageView) view(id);
        // A missing drawable counts as not shown; otherwise the displayed bitmap must match the
        // decoded asset pixel for pixel.
        return image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(asset(path));
    }

    private ShadowMediaPlayer.State sound() {
        // Only valid while mAudio is non-null, because the shadow is taken from the current
        // player.
        return shadowOf(activity.mAudio).getState();
    }

    @Test
    public void startsFromLauncherInPortraitWithDrinkWheelSizedFromWidth() throws IOException {
        assertEquals(SpinActivity.class.getName(), launcherIntent().getComponent().getClassName());
        launch(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(shows(R.id.wheel, "img/drink/wheel.png"));
        assertTrue(shows(R.id.imgTitle, "img/drink/title.png"));
        assertTrue(shows(R.id.imgMsg, "img/drink/message.png"));
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        // Expected width is 0.8 of the real display width, truncated to an int.
        assertEquals((int) (0.8 * size.x), view(R.id.wheel).getWidth());
        assertEquals((int) (0.8 * size.x), view(R.id.imgMsg).getWidth());
        ViewGroup root = (ViewGroup) view(R.id.imgMsg).getParent();
        int wheelLayer = root.indexOfChild(view(R.id.fullscreen_content));
        // A higher child index draws later, so the title and message lie above the turning
        // content.
        assertTrue(root.indexOfChild(view(R.id.imgTitle)) > wheelLayer && root.indexOfChild(view(R.id.imgMsg)) > wheelLayer);
        assertEquals(View.VISIBLE, view(R.id.imgTitle).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imgMsg).getVisibility());
    }

    @Test
    public void spinurlPicksWheelModeAndAssets() throws IOException {
        // A full URL whose last part is "roulette" selects the roulette assets, the same as a bare
        // name would.
        launch("https://example.com/wheels/roulette");
        assertTrue(shows(R.id.wheel, "img/roulette/wheel.png"));
        // The roulette arrow is 30% of the screen width in pixels.
        assertEquals((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.3), view(R.id.imgArrow).getLayoutParams().width);

        launch("oracle");
        assertTrue(shows(R.id.wheel, "img/oracle/wheel.png") && shows(R.id.wheelc, "img/oracle/wheelc.png"));

        launch("spin");
        assertTrue(shows(R.id.wheel, "img/spin/wheel.png") && shows(R.id.wheelc, "img/spin/3.png"));
        assertEquals(View.VISIBLE, view(R.id.lblRPM).getVisibility());
        assertEquals("0", ((TextView) view(R.id.lblRPM)).getText().toString());

        // Any other name keeps mode 0: the wheel turns, with no sound and no result.
        launch("carousel");
        assertEquals(View.INVISIBLE, view(R.id.lblRPM).getVisibility());
        // 100 readings at 10 rad/s, then 100 still readings, give the wheel time to spin and
        // settle.
        turn(10, 100);
        turn(0, 100);
        assertNull(activity.mAudio);
        assertEquals(View.INVISIBLE, view(R.id.imgResult).getVisibility());
    }

    @Test
    public void rotationVectorReadingsTurnTheContent() {
        launch("carousel");
        assertTrue(sensors.hasListener(activity, rotationVector));
        turn(3, 20);
        // The content turns against the phone by the angle it turned, 0.6 rad.
        assertEquals(Math.toDegrees(0.6), (rotation() % 360 + 360) % 360, 0.1);
    }

    @Test
    public void rouletteAndDrinkCoastToTheResultOfTheirAngle() throws IOException {
        for (String wheel : new String[]{"roulette", "drink"}) {
            launch(wheel);
            // 30 readings at 10 rad/s turn the phone by 3 rad.
            turn(10, 30);
            assertEquals(View.VISIBLE, view(R.id.imgArrow).getVisibility());
            assertTrue(activity.mAudio.isLooping());
            assertEquals(ShadowMediaPlayer.State.STARTED, sound());
            float letGo = rotation();
            turn(0, 1);
            // One still reading must still move the content, which shows the wheel carries
            // inertia.
            assertTrue("coasts on after the phone stops", rotation() != letGo);
            holdUntil(() -> view(R.id.imgResult).getVisibility() == View.VISIBLE, 2000);
            // The displayed rotation is negated and folded into [0, 360) to pick one of eight 45°
            // segments. For example, a rotation of -100° gives 100°, then 8·100/360 ≈ 2.2, so
            // segment 2 and img/<wheel>/2.png.
            int segment = (int) Math.floor(8 * ((-rotation() % 360 + 360) % 360) / 360.0);
            assertTrue(wheel + " " + segment, shows(R.id.imgResult, "img/" + wheel + "/" + segment + ".png"));
            assertEquals(View.VISIBLE, view(R.id.imgAgain).getVisibility());
            // Runs the pending main-thread work so layout is done before the on-screen rectangle
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("again lies on the screen", view(R.id.imgAgain).getGlobalVisibleRect(new Rect()));
            // Drink keeps a started, non-looping result sound; roulette has released its player.
            if (wheel.equals("drink")) {
                assertFalse(activity.mAudio.isLooping());
                assertEquals(ShadowMediaPlayer.State.STARTED, sound());
            } else {
                assertNull(activity.mAudio);
            }
        }
    }

    @Test
    public void oracleReturnsToTwelveThenShowsARandomResult() throws IOException, InterruptedException {
        launch("oracle");
        // 200 readings at 10 rad/s make 20 rad, more than three full turns.
        turn(10, 200);
        assertTrue(activity.mAudio.isLooping());
        int shown = 0;
        for (int id : new int[]{R.id.wheel, R.id.wheela, R.id.wheelb, R.id.wheelc}) {
            if (view(id).getVisibility() == View.VISIBLE) shown++;
        }
        // Exactly one of the four wheel layers may be visible during the spin.
        assertEquals(1, shown);
        holdUntil(() -> rotation() == 0, 200);
        assertEquals(View.INVISIBLE, view(R.id.imgResult).getVisibility());
        // Sleeps for real time, since coming to rest is judged on the wall clock after half a
        // second (see SpinManagerTest). The following reading then lets the activity notice.
        Thread.sleep(600);
        turn(0, 1);
        assertEquals(View.VISIBLE, view(R.id.imgResult).getVisibility());
        boolean known = false;
        // Accepts results 1 to 7; segment 0 is not among them.
        for (int segment = 1; segment < 8; segment++) known |= shows(R.id.imgResult, "img/oracle/" + segment + ".png");
        assertTrue(known);
        assertFalse(activity.mAudio.isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound());
    }

    @Test
    public void spinCounterShowsRpmAndThePeakAtRest() throws InterruptedException {
        launch("spin");
        TextView rpm = (TextView) view(R.id.lblRPM);
        turn(35, 30);
        // 35 rad/s is 35·60/(2π) = 35·30/π ≈ 334.2 rpm, shown as "334".
        String expected = "" + Math.round(35 * 30 / Math.PI);
        assertEquals(expected, rpm.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.wheelc).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.wheel).getVisibility());
        assertTrue(activity.mAudio.isLooping());
        assertEquals(View.INVISIBLE, view(R.id.imgTitle).getVisibility());
        holdUntil(() -> rotation() == 0, 200);
        Thread.sleep(600);
        turn(0, 1);
        // After the wheel comes to rest, the label keeps the peak value rather than falling to 0.
        assertEquals(expected, rpm.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.imgTitle).getVisibility());
        assertNull(activity.mAudio);
    }

    @Test
    public void tapOnMessageHidesThePopupAndUndimsTheWheel() {
        launch("drink");
        // While the popup shows, the wheel is dimmed to half alpha.
        assertEquals(0.5f, view(R.id.wheel).getAlpha(), 0);
        view(R.id.imgMsg).performClick();
        for (int id : new int[]{R.id.imgTitle, R.id.imgMsg, R.id.imgResult, R.id.imgAgain}) {
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        }
        assertEquals(1f, view(R.id.wheel).getAlpha(), 0);
        assertEquals(1f, view(R.id.imgBg).getAlpha(), 0);
        assertEquals(View.VISIBLE, view(R.id.imgArrow).getVisibility());
    }

    @Test
    public void soundAndSensorFollowPauseResumeAndBack() {
        launch("roulette");
        turn(10, 30);
        // The shadow is kept in a local so its state can still be read after pause, resume and
        // back.
        ShadowMediaPlayer bg = shadowOf(activity.mAudio);
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, bg.getState());
        assertFalse(sensors.hasListener(activity, rotationVector));
        controller.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, bg.getState());
        assertTrue(sensors.hasListener(activity, rotationVector));
        activity.onBackPressed();
        // END means the player was released when back was pressed.
        assertEquals(ShadowMediaPlayer.State.END, bg.getState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemBarsHideAtStartAndOnEachFocus() {
        launch(null);
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, view(R.id.fullscreen_content).getSystemUiVisibility() & hidden);
        View decor = activity.getWindow().getDecorView();
        for (int focus = 0; focus < 2; focus++) {
            // Flags are cleared first, so the check proves that regaining focus sets them again,
            // on each of two focus cycles.
            decor.setSystemUiVisibility(0);
            controller.windowFocusChanged(false).windowFocusChanged(true);
            assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        }
    }
}
