/*
 * Holds a scroll entry; its toString joins title and value on two lines.
 */
package com.master.context.business;

/*
 * 滚动数据信息
 * 主要是用在首页中央的滚动数据数组 
 * 
 */
public class ScrollData 
{
	/**
	 * Starting title and value as empty strings means a fresh object's toString gives "\n" rather
	 * than "null\nnull".
	 */
	public ScrollData()
	{
		title = "";
		value = "";
	}
	
	public String title;
	public String value;
	public String detailUrl;
	public int level;

	public String toString() 
	{
		// Example: title "Sales" and value "100" give "Sales", a line break, then "100".
		return title + "\n" + value;
	}
}
