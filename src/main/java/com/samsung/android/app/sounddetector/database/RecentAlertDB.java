/*
 * Mutable record for one stored alert, holding an id, sound type, time and date; the list screen
 * reads it through the getters when it builds display rows.
 */
package com.samsung.android.app.sounddetector.database;

public class RecentAlertDB
{
	int id;									
	int soundType;								// 알람 기록 종류
	String alertTime;							// 알람 발생 시간
	String alertDate;							// 알람 발생 날짜
	
	public RecentAlertDB() {
		
	}
	
	public RecentAlertDB(int id, int type, String time, String date)
	{
		this.id = id;
		this.soundType = type;
		this.alertTime = time;
		this.alertDate = date;
	}
	
	/**
	 * Leaves id at the int default of 0, for a record whose id is not yet known.
	 */
	public RecentAlertDB(int type, String time, String date)
	{
		this.soundType = type;
		this.alertTime = time;
		this.alertDate = date;
	}
	
	public int getID()
	{
		return this.id;
	}
	
	public void setID(int id)
	{
		this.id = id;
	}
	
	public int getSoundType()
	{
		return this.soundType;
	}
	
	public void setSoundType(int type)
	{
		this.soundType = type;
	}
	
	public String getAlertTime()
	{
		return this.alertTime;
	}
	
	public void setAlertTime(String time)
	{
		this.alertTime = time;
	}
	
	public String getAlertDate()
	{
		return this.alertDate;
	}
	
	public void setAlertDate(String date)
	{
		this.alertDate = date;
	}
}
