/*
 * Holds the geometry, title, alignment, filters and items of a list header as public fields; it
 * has no methods.
 */
package com.master.context.business;

/*
 * 专门为列表显示而存在的结构（这个结构中的信息可以出现在所有列表的顶部，为表头）
 * 
 */
public class ColumnHeadInfo
{
	/*
	 * 表头的左边距（相对于屏幕左标）
	 */
	public int x;
	/*
	 * 表头的右边距（相对于屏幕右标）
	 */
	public int right;
	/*
	 * 表头的顶端（相对于屏幕顶标）
	 */
	public int y;
	/*
	 * 表头实际宽度
	 */
	public int width;
	/*
	 * 标题
	 */
	public String label;
	
	/*
	 * 排列方式(居左，居中，居右)
	 */
	public String align;
	
	/*
	 * 附加的过滤条器(这些过滤因素会对实际的列表数据造成重要的影响）
	 */
	public String[] filters;
	
	/**
	 * Public with no constructor, so it stays null until a caller assigns it.
	 */
	public String[] items;

}
