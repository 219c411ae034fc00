package com.master.context.business;

/*
 * 列表表格中的行数据（用于表格显示）
 *  
 */

public class RowData
{
	/*
	 * 列数据数组（列数据都以字符串形式提供）
	 */
	public String[] columnsText;

	/*
	 * 是否将该行高亮显示（如总计项）
	 */
	public boolean highlighted;
}
