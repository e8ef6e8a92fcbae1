package ph.com.mivelin.hularing.hularing;

/**
 * Manager object that deals with calculating spin with intertia, and raw angles
 */
public class SpinManager {

    private double MINSTOPTIME = 500.0;
    private double RETURNRADPERSEC = Math.PI * 2;
    private double MINRADPERSEC = 0.9;
    private double MINRADANGLE = 0.002;
    private double MAXRADPERSEC = Math.PI * 50;

    // startup assumptions
    private int isIntertiaMode = 0;
    private int hasIntertia = 0;
    private int shouldReturnZero = 1; // return to 12 oclock-ish when we lose rate

    private double maxRate = 0;
    private double lastRate = 0;
    private double lastAngle = 0;
    private double lastRateTime = -1;
    private long lastStopTime = -1;
    private double totalRevCount = 0;
    private double lastRevCount = 0;

    // simple dampener
    private double rateA = 0;
    private double rateB = 0;
    private double rateC = 0;

    public SpinManager()
    {
    }

    /**
    * Check if spinning has stopped
    * @return int boolean
    */
    public int isStopped()
    {
        return (lastRate==0 && System.currentTimeMillis()-lastStopTime>MINSTOPTIME) ? 1 : 0;
    }

    /**
    * Resets max rotation speed counter
    */
    public void resetMaxRate()
    {
        maxRate = 0;
    }

    /**
    * Reset revolution counter
    */
    public void resetCounter()
    {
        lastRevCount = 0;
    }

    /**
    * Get current rev counter
    * @return double
    */
    public double getCurRevCount()
    {
        return lastRevCount;
    }

    /**
    * Gets the spin angle in rads as it is keep track of
    * @return double
    */
    public double getAngle()
    {
        return lastAngle;
    }

    /**
    * Gets highest recorded rad rate (not rad per sec yet)
    * @return double
    */
    public double getMaxRate()
    {
        return maxRate;
    }

    /**
    * Get current rad rate (not rad per sec yet)
    * @return double
    */
    public double getCurrentRate()
    {
        return lastRate;
    }

    /**
    * Returns is in intertia mode or not
    * @return int boolean
    */
    public int getInertiaMode()
    {
        return isIntertiaMode;
    }

    /**
    * Sets whether inertia should be calculated or not
    * @param int boolean
    */
    public void setInertia(int isEnabled)
    {
        hasIntertia = isEnabled;
    }

    /**
    * Automatically returns to angle zero once motion is stopped
    * @param int boolean
    */
    public void setReturnToZero(int isEnabled)
    {
        shouldReturnZero = isEnabled;
    }

    /**
    * Normalizes given angle
    * @param double the angle to normalize
    * @return double
    */
    private double normalizeRadAngle(double curRad)
    {
       // Floor, not truncation, so negative angles also land in [0, 2π); for example -1 rad gives
       // floor of -0.16, which is -1, so the result is 2π - 1, about 5.28.
       int intLoop = (int)Math.floor(curRad/(Math.PI*2.0));

       return curRad-(intLoop*2*Math.PI);
    }

    /**
    * Calculates rate dampening based on time change between updates
    * @param double the original rate
    * @param double the new rate from the data
    * @param double the time diff between rates
    * @return double
    */
    private double getDampenedRate(double oldRate, double newRate, double timeDiff)
    {
        // Keep the new rate when it speeds up in the same direction, is above MINRADPERSEC, or
        // differs by no more than the decay allowance; otherwise the old rate decays, e.g. 2.0
        // with timeDiff 0.1 becomes 2.0 * 0.95 = 1.9.
        if( ((oldRate>=0 && newRate>0 && newRate>oldRate) || (oldRate<=0 && newRate<0 && newRate<oldRate)) ||
            Math.abs(newRate)>MINRADPERSEC ||
            !(Math.abs(oldRate-newRate)>Math.abs(oldRate*(0.5*timeDiff))) ) return newRate;

        return oldRate*(1-(0.5*timeDiff));
    }

    /**
    * Sets the radian rate and adds it up in the respected objects
    * @param double the original rate
    * @return double
    */
    private double applyRadRate(double radRate, double timeDiff)
    {
        double radDiff = (timeDiff*radRate);

        // store max rate
        if(Math.abs(radRate)>maxRate)
            maxRate = Math.abs(radRate);

        // simple anti-noise dampener stores last 3 rates to see if there is a spike
        Double newRate = radRate;
        // A rate far from all three previous samples counts as a spike and the previous rate is
        // kept, but the raw value still enters the history, so a second similar reading is
        // accepted.
        if( Math.abs(rateC-radRate)>MINRADPERSEC && Math.abs(rateB-radRate)>MINRADPERSEC && Math.abs(rateA-radRate)>MINRADPERSEC )
            newRate = lastRate;

        // Starting from rest begins a fresh revolution count.
        if(lastRate==0)
            lastRevCount = 0;

        rateA = rateB;
        rateB = rateC;
        rateC = radRate;

        lastRate = newRate;
        // The counter is in radians, not turns; the return-to-zero logic compares it with 2π.
        lastRevCount += Math.abs(radDiff);

        return radDiff;
    }

    /**
    * Used to set the rate manually
    * @param double the incoming rad per sec rate
    */
    public void setRadPerSec(double radPerSec)
    {
     if(Math.abs(radPerSec)>maxRate)
        maxRate = Math.abs(radPerSec);
    }

    /**
    * Used to set the delta and timestamp of a motion data in radian format
    * Automatically calculates between difffernt objects
    * @param double the incoming rad diff
    * @param double the incoming timestamp
    */
    public void setDeltaRad(double radDiff, double radTimestamp)
    {
        long curTimestamp = System.currentTimeMillis();
        int isStopped = 0;
        int usingIntertia = 0;
        // The first sample only records its timestamp; a timestamp of zero or less is never
        // treated as a previous sample.
        if(lastRateTime>0)
        {
            double timeDiff = radTimestamp-lastRateTime;
            // With a non-increasing timestamp no rate is computed and the raw delta is added to
            // the angle unchanged.
            if(timeDiff>0)
            {
                double radRate = radDiff/timeDiff;

                // store some raw values //
                if(hasIntertia!=0)
                {
                    double newDiff = applyRadRate(getDampenedRate(lastRate, radRate, timeDiff), timeDiff);

                    if(newDiff<MINRADANGLE && newDiff >-MINRADANGLE)
                    {
                      radDiff = 0;
                      lastRate = 0;
                      isStopped = 1;
                    }
                    else
                    {
                      radDiff = newDiff;
                      usingIntertia = 1;
                    }
                }
                else
                if((radRate>MINRADPERSEC || radRate<-MINRADPERSEC))
                {
                    radDiff = applyRadRate(radRate, timeDiff);
                }else
                {
                    // emulate overtime if we stop and should return to center
                    if(shouldReturnZero==1 && lastRate!=0)
                    {
                       // Under one full revolution, head to zero the short way: forward when past
                       // π, backward otherwise.
                       if(lastRevCount<Math.PI*2)
                       {
                         if(lastAngle>Math.PI)
                            lastRate = 1;
                         else
                            lastRate = -1;
                        }

                        // One revolution per unit of time in the sign of lastRate, e.g. timeDiff
                        // 0.1 gives ±0.628 rad.
                        radDiff = (((lastRate*timeDiff)*RETURNRADPERSEC)/Math.abs(lastRate));
                        double nextAngle = normalizeRadAngle(lastAngle+radDiff);

                        // A normalized step that moved against radDiff means zero was crossed by
                        // wrapping, so snap exactly to angle zero.
                        if((nextAngle-lastAngle)*radDiff<=0)
                        {
                         radDiff = -lastAngle;
                         isStopped = 1;
                        }else
                         usingIntertia = 1;
                    }else
                    {
                      isStopped = 1;
                    }
                }
            }
        }

        // save various vars for last known rate
        if(isStopped==1)
        {
         // lastRate is cleared here, so totals and stop time are recorded once per stop.
         if(lastRate!=0)
         {
            totalRevCount += lastRevCount;
            lastRate = 0;
            lastStopTime = curTimestamp;
         }

         isIntertiaMode = 1; // detect stop
        }else
        {
         isIntertiaMode = usingIntertia;
        }

        lastAngle = normalizeRadAngle(lastAngle+radDiff);
        lastRateTime = radTimestamp;
    }

}
