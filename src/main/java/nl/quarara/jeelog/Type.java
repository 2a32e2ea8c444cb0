package nl.quarara.jeelog;

/**
 * One item of the log line definition: literal text (type 0) or the code of a format item.
 */
class Type
{
	/**
	 * Stays 0 after the String constructor, which marks the item as literal text.
	 */
	private int type;
	/**
	 * Null for format items.
	 */
	private String string;

	/**
	 * Literal text.
	 * @param string	- Text written as it is.
	 */
	public Type(String string)
	{
		this.string = string;
	}

	/**
	 * Format item.
	 * @param type	- Code of the item, as rendered by Log.
	 */
	public Type(int type)
	{
		this.type = type;
	}

	/**
	 * @return	the item's code, 0 for literal text
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * @return	the literal text
	 */
	public String getString()
	{
		return string;
	}
}
