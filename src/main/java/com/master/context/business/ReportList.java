/*
 * Describes a report entry with a title, detail URL and level; its toString gives the title alone.
 */
package com.master.context.business;

/*
 * 报表列表信息
 * 
 */
public class ReportList {
	public String title;
	public String detailUrl;
	public int level;

	public String toString() {
		return title;
	}
}
