/*
 * Unit tests of SpinManager's physics, driven only through setDeltaRad(delta, timeSeconds) and
 * read back through its getters. The time field is shared by every manager created in a test and
 * advances 0.01 s per reading. started() sends a zero first reading, so later readings have an
 * earlier timestamp to measure rate against. The tests cover angle wrapping, the return to zero,
 * inertia decay, the spike filter, and the half-second wait before a rest counts as stopped.
 */
package ph.com.mivelin.hularing.hularing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the spin physics that every wheel runs through. */
public class SpinManagerTest {
    private static final double STEP = 0.01;
    /**
     * Starts at 1.0 s and only ever increases within a test.
     */
    private double time = 1.0;

    /** Readings at the given rate in rad/s, STEP seconds apart. */
    private void turn(SpinManager manager, double radPerSec, int readings) {
        for (int i = 0; i < readings; i++) {
            time += STEP;
            manager.setDeltaRad(radPerSec * STEP, time);
        }
    }

    private SpinManager started() {
        SpinManager manager = new SpinManager();
        manager.setDeltaRad(0, time);
        return manager;
    }

    @Test
    public void anglesStayWithinOneTurn() {
        SpinManager manager = new SpinManager();
        // -1 rad wraps to 2π − 1 ≈ 5.283.
        manager.setDeltaRad(-1, time);
        assertEquals(2 * Math.PI - 1, manager.getAngle(), 1e-9);
        // A timestamp that does not increase adds the raw delta.
        manager.setDeltaRad(7, time);
        // 5.283 + 7 = 12.283, and subtracting 2π leaves 6.
        assertEquals(6, manager.getAngle(), 1e-9);
    }

    @Test
    public void returnsToZeroTheShortWayUnderOneTurnAndOnlyWhenEnabled() {
        SpinManager backward = started();
        // 50 readings at 2 rad/s make 1 rad, under π, so the short way back to zero is backward.
        turn(backward, 2, 50);
        double before = backward.getAngle();
        turn(backward, 0, 1);
        assertTrue(backward.getAngle() < before);
        turn(backward, 0, 20);
        assertEquals(0, backward.getAngle(), 0);
        assertEquals(0, backward.getCurrentRate(), 0);

        SpinManager forward = started();
        // 4 rad lies past π, so the short way back to zero is forward.
        turn(forward, 2, 200);
        before = forward.getAngle();
        turn(forward, 0, 1);
        assertTrue(forward.getAngle() > before);

        // Past a full turn it keeps the spin's direction, though the short way is back.
        SpinManager onward = started();
        // 350 readings make 7 rad, which wraps to about 0.717 rad.
        turn(onward, 2, 350);
        before = onward.getAngle();
        assertTrue(before < Math.PI);
        turn(onward, 0, 1);
        assertTrue(onward.getAngle() > before);

        SpinManager stays = started();
        // 0 turns the return to zero off.
        stays.setReturnToZero(0);
        turn(stays, 2, 50);
        before = stays.getAngle();
        turn(stays, 0, 5);
        assertEquals(before, stays.getAngle(), 0);
    }

    @Test
    public void inertiaDecaysAndStops() {
        SpinManager manager = started();
        manager.setInertia(1);
        manager.setReturnToZero(0);
        turn(manager, 10, 20);
        assertEquals(10, manager.getCurrentRate(), 1e-9);
        double before = manager.getAngle();
        turn(manager, 0, 1);
        // With inertia 1 the rate shrinks by 0.995 each reading (10 becomes 9.95), and the angle
        // advances by STEP times the new rate.
        assertEquals(10 * (1 - 0.5 * STEP), manager.getCurrentRate(), 1e-9);
        assertEquals(before + STEP * manager.getCurrentRate(), manager.getAngle(), 1e-9);
        int readings = 1;
        while (manager.getCurrentRate() != 0 && readings < 2000) {
            turn(manager, 0, 1);
            readings++;
        }
        // It stops at the first step under 0.002 rad, a rate under 0.2 rad/s.
        assertEquals((int) Math.ceil(Math.log(0.02) / Math.log(1 - 0.5 * STEP)), readings, 1);
        assertEquals(1, manager.isStopped());
        before = manager.getAngle();
        turn(manager, 0, 5);
        assertEquals(before, manager.getAngle(), 0);
    }

    @Test
    public void aSingleSpikeKeepsTheRateAndASecondIsTaken() {
        SpinManager manager = started();
        manager.setReturnToZero(0);
        turn(manager, 5, 5);
        assertEquals(5, manager.getCurrentRate(), 1e-9);
        // A single reading at ten times the rate is ignored; a second one in a row is accepted as
        // the new rate.
        turn(manager, 50, 1);
        assertEquals(5, manager.getCurrentRate(), 1e-9);
        turn(manager, 50, 1);
        assertEquals(50, manager.getCurrentRate(), 1e-9);
    }

    @Test
    public void stopsHalfASecondAfterComingToRest() throws InterruptedException {
        SpinManager manager = started();
        assertEquals(1, manager.isStopped());
        turn(manager, 2, 50);
        assertEquals(0, manager.isStopped());
        // 20 still readings bring the angle back to 0, but isStopped stays 0 until half a second
        // of real time has passed.
        turn(manager, 0, 20);
        assertEquals(0, manager.getAngle(), 0);
        assertEquals(0, manager.isStopped());
        Thread.sleep(600);
        assertEquals(1, manager.isStopped());
    }
}
