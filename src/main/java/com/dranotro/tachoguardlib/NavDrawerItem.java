/*
 * Plain mutable holder for one navigation drawer entry: an id, title text, colour value and a flag
 * marking a separator. The no-argument constructor leaves 0, false and a null title until the
 * setters run.
 */
package com.dranotro.tachoguardlib;

class NavDrawerItem
{
	private boolean separator;
	private int id;
	private int color;
	private String title;

	public NavDrawerItem()
	{
	}

	public NavDrawerItem(int id, String title, int color, boolean separator)
	{
		this.id = id;
		this.title = title;
		this.color = color;
		this.separator = separator;
	}

	public int getColor()
	{
		return color;
	}

	public int getId()
	{
		return id;
	}

	public boolean getSeparator()
	{
		return separator;
	}

	public String getTitle()
	{
		return title;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setSeparator(boolean separator)
	{
		this.separator = separator;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
