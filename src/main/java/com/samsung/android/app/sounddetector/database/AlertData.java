/*
 * Plain holder for one row of the recent-alert list: an index, a sound type, and time and date
 * strings. Values are set either through the four-argument constructor or through the setters, and
 * read back through the matching getters.
 */
package com.samsung.android.app.sounddetector.database;

public class AlertData
{
	private int soundType;
	private String alertTime;
	private String alertDate;
	private int mIndex;
	
	public AlertData()
	{
		
	}
	
	public AlertData(int idx, int type, String time, String date)
	{
		mIndex = idx;
		soundType = type;
		alertTime = time;
		alertDate = date;
	}
	
	public void setSoundType(int type)
	{
		this.soundType = type;
	}
	
	public void setAlertTime(String time)
	{
		this.alertTime = time;
	}
	
	public void setAlertDate(String date)
	{
		this.alertDate = date;
	}
	
	public void setIndex(int idx)
	{
		this.mIndex = idx;
	}
	
	public int getSoundType()
	{
		return this.soundType;
	}
	
	public String getAlertTime()
	{
		return this.alertTime;
	}
	
	public String getAlertDate()
	{
		return this.alertDate;
	}
	
	public int getIndex()
	{
		return this.mIndex;
	}
}
