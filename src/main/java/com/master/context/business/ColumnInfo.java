/*
 * Holds per-column attribute arrays for one group of a list as public fields, with no behaviour.
 */
package com.master.context.business;

/*
 * 列表中每个分组所具有的列表定义
 */
public class ColumnInfo
{
	public String[] align;
	public String[] color;
	public String[][] extFilter;
	public String[][] extItem;
	public String[] format;
	public int[] lock;
	public String[] property;
	public String[] titleAlign;
	public String[] titleColor;
	public String[] type;
	public Integer[] width;
	public Float[] weight;
}
