package com.belbelor.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * All methods share the static GregorianCalendar and formatters below. Each call sets the calendar
 * from its own arguments before reading from it.
 */
public class DateDeal {
	/**
	 * 格式化时间
	 */
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat format_date = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat format_time_1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat format_time_2 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	public static SimpleDateFormat format_time_3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static SimpleDateFormat format_time_only = new SimpleDateFormat("HH时mm分");
	
	private static Date date;
	static GregorianCalendar gc = new GregorianCalendar();
	
	/**
	 * 将格式化后的时间转化为string
	 * @param date
	 * @return
	 */
	public static String dateToString(Date date){
		return format_date.format(date);
	}
	/**
	 * 将string转化成时间
	 * @param dateFormat 格式化
	 * @param timeString 时间
	 * @return null when timeString does not match dateFormat
	 */
	public static Date stringToDate(SimpleDateFormat dateFormat,String timeString){
		try {
			date = dateFormat.parse(timeString);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		return date;
	}
	
	/**
	 * 将字符串转为时间(时间转为字符串),(变换时间的格式)<br/>
	 * @param dateFormat 需要返回的格式
	 * @param timeString 需要格式化的字符串
	 * @return  返回为需要格式化的格式, "" when timeString does not match dateFormat
	 */
	public static String format(SimpleDateFormat dateFormat,String timeString){
		try {
			date = dateFormat.parse(timeString);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		return dateFormat.format(date);
	}
	/**
	 * 将字符串转为时间(时间转为字符串),(变换时间的格式)<br/>
	 * @param toDateFormat 需要转换的格式
	 * @param toStringFormat 需要返回的格式
	 * @param timeString 需要格式化的字符串
	 * @return  返回为需要格式化的格式, "" when timeString does not match toDateFormat
	 */
	public static String format(SimpleDateFormat toDateFormat,SimpleDateFormat toStringFormat,String timeString){
		try {
			date = toDateFormat.parse(timeString);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		return toStringFormat.format(date);
	}
	
	/**
	 * 将整型的日期整合成字符串
	 * @param year 年的域
	 * @param month 月的域，月份从1开始
	 * @param day 日期的域
	 * @return
	 */
	public static String toString(int year,int month,int day){
		// The month argument starts at 1 and Calendar months start at 0, so month 3 is stored as 2
		// (March).
		gc.set(year, month-1, day);
		date = gc.getTime();
		return format_date.format(date);
	}
	/**
	 * 获取date中的year域
	 * @param date
	 * @return
	 */
	public static String getYear(Date date){
		gc.setTime(date);
		int year = gc.get(Calendar.YEAR);
		return String.valueOf(year);
	}
	/**
	 * 获取date中的month域
	 * @param date
	 * @return
	 */
	public static String getMonth(Date date){
		gc.setTime(date);
		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12. Values below 10 get a leading
		// zero (3 becomes "03"). getDay and getCurrentMonth add no padding.
		int month = gc.get(Calendar.MONTH) + 1;
		return month < 10 ? String.format("0%d", month):String.valueOf(month);
	}
	/**
	 * 获取date中的day域
	 * @param date
	 * @return
	 */
	public static String getDay(Date date){
		gc.setTime(date);
		int day = gc.get(Calendar.DATE);
		return String.valueOf(day);
	}
	/**
	 * 获取当前时间
	 * @return
	 */
	public static String getToDay(SimpleDateFormat dateFormat){
		return dateFormat.format(new Date());
	}
	/**
	 * 将date域加减年份
	 * @param date
	 * @param years
	 * @return
	 */
	public static Date DealYear(Date date,int years){
		gc.setTime(date);
		gc.add(Calendar.YEAR, years);
		return gc.getTime();
	}
	/**
	 * 将date域加减月份
	 * @param date
	 * @param months
	 * @return
	 */
	public static Date DealMonth(Date date,int months){
		gc.setTime(date);
		// Adding months keeps the day only where the target month has it, so Jan 31 plus one month
		// gives Feb 28 or 29.
		gc.add(Calendar.MONTH, months);
		return gc.getTime();
	}
	/**
	 * 将date域加减天数
	 * @param date
	 * @param days
	 * @return
	 */
	public static Date DealDay(Date date,int days){
		gc.setTime(date);
		// Days carry over into the month and year, so Dec 31 plus 1 gives Jan 1 of the next year.
		gc.add(Calendar.DAY_OF_MONTH, days);
		return gc.getTime();
	}
	/**
	 * 
	 * @param yearInt 年的域
	 * @param monthInt 月的域，月份从1开始
	 * @param dayInt 日期的域
	 * @return 返回Date域
	 */
	public static Date toDate(int yearInt,int monthInt,int dayInt){
		Date date = new Date();
		gc.set(yearInt, monthInt - 1, dayInt);
		date = gc.getTime();
		return date;
	}
	/**
	 * 获取当前年
	 * @return
	 */
	public static String getCurrentYear(){
		gc.setTime(new Date());
		int year = gc.get(Calendar.YEAR);
		return String.valueOf(year);
	}
	/**
	 * 获取当前月
	 * @return
	 */
	public static String getCurrentMonth(){
		gc.setTime(new Date());
		int month = gc.get(Calendar.MONTH) + 1;
		return String.valueOf(month);
	}
	/**
	 * 获取当前日
	 * @return
	 */
	public static String getCurrentDay(){
		gc.setTime(new Date());
		int day = gc.get(Calendar.DATE);
		return String.valueOf(day);
	}
	
	/**
	 * 获取天数
	 * @param smdate 开始时间
	 * @param bdate 结束时间
	 * @return 相差的天数
	 */
	public static int daysBetween(SimpleDateFormat dateFormat, Date smdate, Date bdate){
		long between_days = 0;
		try {
			// Formatting and reparsing through dateFormat drops every field the pattern lacks.
			// With yyyy-MM-dd both dates fall to midnight, so the result counts calendar days
			// rather than elapsed 24-hour periods.
			Date date = dateFormat.parse(dateFormat.format(smdate));
			Date date1 = dateFormat.parse(dateFormat.format(bdate));
			Calendar cal = Calendar.getInstance();
			// Each time counts its daylight-saving hour, so a 23-hour spring-forward day still spans
			// a whole day.
			cal.setTime(date);
			long time1 = cal.getTimeInMillis() + cal.get(Calendar.DST_OFFSET);
			cal.setTime(date1);
			long time2 = cal.getTimeInMillis() + cal.get(Calendar.DST_OFFSET);
			// A day is 86,400,000 ms. Integer division truncates toward zero, so 36 hours gives 1
			// and minus 36 hours gives -1.
			between_days = (time2 - time1) / (1000 * 3600 * 24);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// If a ParseException was caught, between_days is still 0, so 0 is returned.
		return Integer.parseInt(String.valueOf(between_days));
	}
	/**
	 * 获取天数
	 * @param dateFormat 字符串的时间格式
	 * @param smdate 开始时间(yyyy-MM-dd)
	 * @param bdate 结束时间(yyyy-MM-dd)
	 * @return 返回相差的天数
	 */
	public static int daysBetween(SimpleDateFormat dateFormat, String smdate,String bdate){
		long between_days = 0;
		try {
			Calendar cal = Calendar.getInstance();
			// Both strings are parsed with the same dateFormat, so times within a day count unless
			// the pattern leaves them out.
			cal.setTime(dateFormat.parse(smdate));
			long time1 = cal.getTimeInMillis() + cal.get(Calendar.DST_OFFSET);
			cal.setTime(dateFormat.parse(bdate));
			long time2 = cal.getTimeInMillis() + cal.get(Calendar.DST_OFFSET);
			between_days = (time2 - time1) / (1000 * 3600 * 24);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return Integer.parseInt(String.valueOf(between_days));
	}
}
