/*
 * Holds a top menu item's label, icon image string and data filter.
 */
package com.master.context.business;

/*
 * 主页上部菜单项对象
 * 
 */
public class TopMenuItem 
{
	public String label;
	/*
	 * 菜单对象的图标
	 */
	public String image;

	/*
	 * 过滤（用于加载数据表）
	 */
	public String filter;
}
