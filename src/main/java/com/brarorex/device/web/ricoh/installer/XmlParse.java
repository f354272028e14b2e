/*
 * Parses XML response bodies into device details and application lists. parseDeviceInfo builds a
 * namespace-aware DOM and takes the first text of four tags through getTagText, which gives an
 * empty string for any tag it cannot find. The application parsers build one XPath predicate that
 * ORs every wanted product id, each quoted by xpathLiteral, and map each matched element to an
 * Application. The list and map variants both consume that same stream. Each call builds its own
 * parser, so only the logger is shared.
 */
package com.brarorex.device.web.ricoh.installer;

import biz.papercut.pcng.util.SecureXmlProcessing;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class is devoted to parse the response from API calls.
 */
public class XmlParse
{
	private static final Logger logger = LoggerFactory.getLogger( XmlParse.class );

	private XmlParse()
	{
	}

	public static DeviceInfo parseDeviceInfo( String body )
		throws Exception
	{
		DocumentBuilderFactory factory = SecureXmlProcessing.documentBuilderFactory();

		// Namespace awareness lets the wildcard lookup in getTagText match prefixed tags by their
		// local name.
		factory.setNamespaceAware( true );
		DocumentBuilder db = factory.newDocumentBuilder();
		InputSource inSource = new InputSource( new StringReader( body ) );

		Document xml = db.parse( inSource );
		xml.getDocumentElement().normalize();

		final String serialNo = getTagText( xml, "serialNo" );
		final String modelName = getTagText( xml, "pnp" );
		final String displayKind = getTagText( xml, "displayKind" );
		final String displaySize = getTagText( xml, "displaySize" );

		return new DeviceInfo( serialNo, modelName, displayKind, displaySize );
	}

	public static List<Application> parseApplicationList( String body, String[] validProductIds )
		throws Exception
	{
		return parseApplications( body, validProductIds ).collect( Collectors.toList() );
	}

	public static Map<String, Application> parseApplicationListByProductId( String body,
																			String[] validProductIds )
		throws Exception
	{
		// Collectors.toMap throws IllegalStateException when two matched applications share a
		// product id.
		return parseApplications( body, validProductIds ).collect( Collectors.toMap( Application::productId, a -> a ) );
	}

	private static String getTagText( Document xml, String tagName )
	{
		NodeList nodes = xml.getElementsByTagNameNS( "*", tagName );

		// When the wildcard-namespace lookup finds nothing, retry by the plain tag name before
		// giving up.
		if( nodes == null || nodes.getLength() == 0 )
		{
			nodes = xml.getElementsByTagName( tagName );
		}

		if( nodes != null && nodes.getLength() > 0 )
		{
			return nodes.item( 0 ).getTextContent();
		}

		return "";
	}

	/**
	 * Quotes a value as an XPath string literal, falling back to concat() when it holds both quote kinds.
	 */
	private static String xpathLiteral( String rawValue )
	{
		// String.valueOf turns a null id into the text "null", so it is quoted like any other
		// value.
		String value = String.valueOf( rawValue );
		if( value.indexOf( '\'' ) < 0 )
		{
			return "'" + value + "'";
		}
		if( value.indexOf( '"' ) < 0 )
		{
			return "\"" + value + "\"";
		}
		// Each single quote closes the literal, inserts a double-quoted quote, then reopens it:
		// a'b"c becomes concat('a',"'",'b"c').
		return "concat('" + value.replace( "'", "',\"'\",'" ) + "')";
	}

	private static Stream<Application> parseApplications( String body, String[] validProductIds )
		throws Exception
	{
		DocumentBuilderFactory factory = SecureXmlProcessing.documentBuilderFactory();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse( new InputSource( new StringReader( body ) ) );

		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();

		StringBuilder expressionBuilder = new StringBuilder();
		expressionBuilder.append( "//application[" );
		// An empty id array yields "//application[]", which is not valid XPath, so compile throws.
		for( int i = 0; i < validProductIds.length; i++ )
		{
			if( i > 0 )
			{
				expressionBuilder.append( " or " );
			}
			// With ids A and B the expression becomes //application[productid='A' or
			// productid='B'].
			expressionBuilder.append( String.format( "productid=%s", xpathLiteral( validProductIds[i] ) ) );
		}
		expressionBuilder.append( "]" );

		String expression = expressionBuilder.toString();
		XPathExpression expr = xpath.compile( expression );
		NodeList nodeList = (NodeList)expr.evaluate( doc, XPathConstants.NODESET );

		// Every matched element needs productid, name and version children, since item(0) returns
		// null when one is absent and getTextContent then fails.
		return IntStream.range( 0, nodeList.getLength() ).mapToObj( nodeList::item ).
			filter( Element.class::isInstance ).map( Element.class::cast ).map( applicationElement -> {

				// Convert Element to Application
				String productId = applicationElement.getElementsByTagName( "productid" ).item( 0 ).getTextContent();
				String name = applicationElement.getElementsByTagName( "name" ).item( 0 ).getTextContent();
				String version = applicationElement.getElementsByTagName( "version" ).item( 0 ).getTextContent();
				Application app = new Application( productId, name, version );
				logger.debug( "got application: {}", app );
				return app;
			} );
	}
}
