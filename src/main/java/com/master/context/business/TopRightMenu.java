/*
 * Holds a top-right menu's type, filters, items and datasource arrays.
 */
package com.master.context.business;

import java.util.List;

/*
 * 右上角的菜单项对象（用于加载报表数据表）
 * 
 */
public class TopRightMenu 
{
	public String type;
	public String[] filters;
	public String[] items;
	public List<String[]> datasources;
}
