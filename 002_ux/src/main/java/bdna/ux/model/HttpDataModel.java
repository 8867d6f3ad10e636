/*
 * Holds five strings (url, data, action, comment and type). Each is read and written only through
 * its own getter and setter, with no checks or conversion, so every field stays null until it is
 * set.
 */
package bdna.ux.model;

public class HttpDataModel
{
	private String url;
	private String data;
	private String action;
	private String comment;
	private String type;

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String value)
	{
		url = value;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String value)
	{
		data = value;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String value)
	{
		action = value;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String value)
	{
		comment = value;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String value)
	{
		type = value;
	}
}
