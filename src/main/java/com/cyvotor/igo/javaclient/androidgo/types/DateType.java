/*
 * Holds a calendar date as a year, a zero-based month as java.util.Calendar uses, and a day of
 * month. It converts to and from a packed int whose layout depends on the native byte order. A
 * lazily created GregorianCalendar handles date arithmetic and the day of the week.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateType {

	private byte mDay;

	private byte mMonth;
	
	private Calendar mCalendar = null;
	
	private int mYear;

	
	public DateType(int year, int month, int day){
		setDate(year, month, day);
	}
	
	public DateType(DateType date)
	{
		setDate(date);
	}
	
	public static DateType createFromCurrentDate() {
		GregorianCalendar calendar = new GregorianCalendar();
		return new DateType(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)
		);
	}
	
	/**
	 * On a little-endian host the year is in the high 16 bits, the month in bits 8–15 and the day
	 * in the low byte. For example, 0x00010203 gives year 1, month 2, day 3.
	 */
	public static DateType createFromIgoInt(int date) {
		int year;
		int month;
		int day;
	    if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) { // endianness specific
	        year = date >>> 16;
	        month = (date >>> 8) & 0xff;
	        day = date & 0xff;
		} else {
	        year = date & 0xffff;
	        month = (date >>> 16) & 0xff;
	        day = (date >>> 24) & 0xff;
		}
	    return new DateType(year, month, day);
	}
	
	/**
	 * One calendar is reused, and its fields are reset from mYear, mMonth and mDay on every call,
	 * so it never lags behind setDate.
	 */
	private Calendar getCalendar() {
		if (mCalendar == null) {
			mCalendar = new GregorianCalendar();
		}
		updateCalendar();
		return mCalendar;
	}
	
	private void updateCalendar() {
		mCalendar.set(mYear, mMonth, mDay);
	}

	/**
	 * Years, then months, then days are added, and the calendar carries overflow. For example,
	 * month 11 plus one month becomes month 0 of the next year. The result is then copied back
	 * into the fields.
	 */
	public void add(int years, int months, int days)
	{
		Calendar cal = getCalendar();
		cal.add(Calendar.YEAR, years);
		cal.add(Calendar.MONTH, months);
		cal.add(Calendar.DAY_OF_MONTH, days);
		mYear  = cal.get(Calendar.YEAR);
		mMonth = (byte) cal.get(Calendar.MONTH);
		mDay	 = (byte) cal.get(Calendar.DAY_OF_MONTH);
	}

	public int getDay() {
		return mDay;
	}
	
	public int getDayOfWeek() {
		return getCalendar().get(Calendar.DAY_OF_WEEK);
	}
	
	public int getMonth() {
		return mMonth;
	}

	public int getYear() {
		return mYear;
	}

	public void setDate(int year, int month, int day)
	{
		// These checks run only when assertions are enabled; otherwise out-of-range values are
		// stored and cast to byte.
		assert month >= 0 && month < 12;
		assert day >= 1 && day <= 31;
		mYear = year;
		mMonth	= (byte) month;
		mDay	= (byte) day;
	}
	
	public void setDate(DateType date)
	{
		mYear = date.mYear;
		mMonth	= date.mMonth;
		mDay	= date.mDay;
	}
	
	public int toIgoInt() {
		if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {  // endianness specific!
			return (mYear << 16) | (mMonth << 8) | mDay;
		} else {
			// The year is masked to 16 bits to match the big-endian layout read by
			// createFromIgoInt.
			return (mDay << 24) | (mMonth << 16) | (mYear & 0xffff);
		}
	}
	
	@Override
	public String toString() {
		return String.format((Locale) null,
				"Year: %d, Month: %d, Day: %d", mYear, mMonth, mDay);
	}
}
