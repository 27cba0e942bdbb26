package wsk.key.p12.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import wsk.key.p12.utils.BaseXmlParser;

/**
 * Builds the sign-in request body and reads the sign-in reply; one shared instance serves all
 * callers.
 */
@Singleton
class DirectEntitlementParser extends BaseXmlParser
{
	@Inject
	/*package*/ DirectEntitlementParser()
	{
	}

	/**
	 * Generates the XML payload for username/password authentication against the Direct Entitlement 
	 * service.
	 * 
	 * @param	username		The user's account name, as an email address
	 * @param	password		The user's password for current service
	 * @return	String			The formatted XML payload for the username/password credentials
	 */
	public String createCredentialsPayload(String username, String password)
	{
		// Null credentials become empty strings, so escaping and formatting never see null.
		String safeUsername = username == null ? "" : username;
		String safePassword = password == null ? "" : password;
		
		Escaper xmlEscaper = XmlEscapers.xmlContentEscaper();
		
		// Escaping keeps markup in credentials from changing the document; for example a&b<c is
		// sent as a&amp;b&lt;c.
		safeUsername = xmlEscaper.escape(safeUsername);
		safePassword = xmlEscaper.escape(safePassword);
		
		// A null locale applies no localization to the output.
		return String.format(null, "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", new Object[] { safeUsername, safePassword });
	}
	
	/**
	 * Parses the webservice response when attempting to login to the Direct Entitlement Service
	 * and returns a {@link DirectEntitlementResponse} object.  It is necessary to check the 
	 * {@link DirectEntitlementResponse#errorCode} variable after calling this service to determine 
	 * if it was successful or not.
	 * 
	 * @param inputStream	The {@link InputStream} to parse from (typically the webservice response)
	 * @return	DirectEntitlementResponse	The generated container object
	 * @throws IOException thrown if anything goes wrong in parsing the response
	 */
	public DirectEntitlementResponse parseSignInResponse(InputStream inputStream) throws IOException
	{
		DirectEntitlementResponse response = new DirectEntitlementResponse();
		
		// A null stream yields the default response: httpResponseCode -1, with token and errorCode
		// null.
		if (inputStream != null)
		{
			try
			{
				XmlPullParser parser = this.createParser(inputStream);
				
				while (parser.next() != XmlPullParser.END_TAG)			/* Let's find the result tag */
				{
					if (parser.getEventType() == XmlPullParser.START_TAG)
					{
						String tagName = parser.getName();
						if (tagName.equals("result"))
						{
							// Both values come from attributes of the result element, not from the
							// HTTP status line.
							response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
							response.errorCode = parser.getAttributeValue(null, "errorCode");
						}
						else if (tagName.equals("authToken"))
						{
							response.token = this.readXmlTextNoFail(parser);
						}
						else
						{
							// Unknown elements are consumed whole, so their contents are never
							// read as result or authToken.
							this.skipTag(parser);
						}
					}
				}
			}
			catch (XmlPullParserException e)
			{
				// The exception is wrapped so callers handle a single exception type.
				throw new IOException(e);
			}
			finally
			{
				// The stream is closed on every path. A failure while closing is ignored, so it
				// cannot replace the parse result or its exception.
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
		
		return response;
	}
}
