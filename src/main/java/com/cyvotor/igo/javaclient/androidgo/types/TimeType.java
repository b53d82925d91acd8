/*
 * Stores a time of day as milliseconds since midnight in one int. Hour, minute, second and
 * millisecond are derived from it by division and modulo.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

import java.util.Locale;

public class TimeType {

	private static final int MILLISECONDS_IN_A_DAY = 24*60*60*1000;
	
	private static final int MILLISECONDS_IN_AN_HOUR = 60*60*1000;
	
	private static final int MILLISECONDS_IN_A_MINUTE = 60*1000;
	private int mMilliseconds;
	
	public TimeType(int millisecFromMidNight){
		setTime(millisecFromMidNight);
	}
	
	public TimeType(int hour, int min, int sec){
		setTime(hour,min, sec);
	}
	
	public TimeType(int hour, int min, int sec, int millisec)
	{
		setTime(hour,min,sec,millisec);
	}
	
	public int getHour()
	{
		// No modulo is needed because the stored value stays below one day when set through the
		// single-int setter.
		return mMilliseconds/MILLISECONDS_IN_AN_HOUR;
	}
	
	public int getMillisec()
	{
		return mMilliseconds%1000;
	}
	
	public int getMillisecFromMidnight()
	{
		return mMilliseconds;
	}
	
	public int getMin()
	{
		return (mMilliseconds/MILLISECONDS_IN_A_MINUTE)%60;
	}

	public int getSec()
	{
		return  (mMilliseconds/1000)%60;
	}
	
	public void setTime(int millisecFromMidnight){
		// Wraps any value, including a negative one, into the range 0 to one day. For example, -1
		// becomes 86399999.
		mMilliseconds = (( millisecFromMidnight % MILLISECONDS_IN_A_DAY)+MILLISECONDS_IN_A_DAY) % MILLISECONDS_IN_A_DAY;
	}
	
	public void setTime(int hour, int min, int sec) {
		setTime(hour, min, sec, 0);
	}
	
	public void setTime(int hour, int min, int sec, int millisec){
		assert hour < 24 && hour >=0;
		assert min < 60 && min >= 0;
		assert sec < 60 && sec >= 0;
		assert millisec < 1000 && millisec >= 0;
		
		// For example, 1:02:03.004 gives ((60+2)*60+3)*1000+4 = 3723004. Unlike the single-int
		// setter, this one does not wrap, and the assertions above are active only when assertions
		// are enabled.
		mMilliseconds = ((hour*60+min)*60+sec)*1000+millisec;
	}
	
	public void setTime(TimeType time){
		mMilliseconds = time.mMilliseconds;
	}
	
	@Override
	public String toString() {
		// %2d pads with spaces, not zeros.
		return String.format((Locale) null,
			"Time: %2d:%2d:%2d.%3d", getHour(), getMin(), getSec(), getMillisec());
	}
	
}
