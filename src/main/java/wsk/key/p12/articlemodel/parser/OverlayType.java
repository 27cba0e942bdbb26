/*
 * Maps overlay element names to enum constants and back, with toString returning the element name.
 */
package wsk.key.p12.articlemodel.parser;

/**
 * The kinds of overlay an article XML can declare, by their element name. Also used to tag
 * analytics and links by the kind of content they come from.
 */
public enum OverlayType
{
	WEBVIEW("webview"),
	VIDEO("video"),
	AUDIO("audio"),
	APPLICATION("application");

	private final String _elementName;

	OverlayType(String elementName)
	{
		_elementName = elementName;
	}

	public String getElementName()
	{
		return _elementName;
	}

	/**
	 * @return the type for an element name, or null when it names no overlay
	 */
	public static OverlayType fromElementName(String name)
	{
		for (OverlayType type : values())
		{
			// Matching ignores case, and a null name matches nothing because
			// equalsIgnoreCase(null) is false.
			if (type._elementName.equalsIgnoreCase(name))
			{
				return type;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return _elementName;
	}
}
