/*
 * Pulls the body element out of an area's description markup and runs it through a SAX parser. It
 * reads the body as a table of key and value cells: when a td cell's text is exactly one of seven
 * key names, the trimmed text of the next td cell is stored under that key. After parsing, the
 * seven values go to the caller's DescriptionHandler, null where a key never appeared, and the
 * string it returns becomes the result. An exception thrown while parsing or inside the callback
 * is printed, and an empty string is returned instead.
 */
package com.obnefen.naturbasen.kml;

import com.obnefen.naturbasen.model.kml.Area;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DescriptionParser {

	/**
	 * Receives the values in the fixed order objektNavn, navn, bekenNavn, siteNr, fredNavn,
	 * fredtNavn, bekenForm. The argument list is positional, so reordering these parameters means
	 * changing the call in parseDescription as well.
	 */
	public interface DescriptionHandler {
		public String handleDescription( String objectName, String name, String bekenName, String sitenr, String fredName, String fredtName, String bekenForm );
	}

	private class Handler extends DefaultHandler {
		private final static String OBJECKT_NAVN_KEY = "Objektnavn";
		private final static String NAVN_KEY = "navn";
		private final static String BEKEN_NAVN_KEY = "Beken_navn";
		private final static String SITE_NR_KEY = "Site_nr";
		private final static String FRED_NAVN_KEY = "Fred_navn";
		private final static String FREDT_NAVN_KEY = "Fred_tnavn";
		private final static String BEKEN_FORM_KEY = "Beken_form";

		/**
		 * Holds the text gathered since the last td start tag, including text from nested elements
		 * and text that falls between cells.
		 */
		private StringBuilder parsedCharacters;
		private String dataKey;
		/**
		 * True while the previous td held a key name, so that the next td is read as that key's
		 * value.
		 */
		private boolean foundElement;

		private String objektNavn;
		private String navn;
		private String bekenNavn;
		private String siteNr;
		private String fredNavn;
		private String fredtNavn;
		private String bekenForm;

		@Override
		public void startDocument() throws SAXException {
			// Gives characters() a buffer even for text that arrives before the first td.
			parsedCharacters = new StringBuilder();
		}

		@Override
		public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
			if ( qName.equals( "td" ) ) {
				parsedCharacters = new StringBuilder();
			}
		}
		@Override
		public void endElement( String uri, String localName, String qName ) throws SAXException {
			if ( qName.equals( "td" ) ) {
				// For example, with cells "Site_nr" then " 12 ", the first end tag sets dataKey to
				// Site_nr and foundElement to true, and the second stores "12" in siteNr. A key
				// seen twice keeps its last value.
				if ( foundElement ) {

					String data = parsedCharacters.toString().trim();

					if ( OBJECKT_NAVN_KEY.equals( dataKey ) ) {
						objektNavn = data;
					} else if ( NAVN_KEY.equals( dataKey ) ) {
						navn = data;
					} else if ( BEKEN_NAVN_KEY.equals( dataKey )  ) {
						bekenNavn = data;
					} else if ( SITE_NR_KEY.equals( dataKey ) ) {
						siteNr = data;
					} else if( FRED_NAVN_KEY.equals( dataKey ) ) {
						fredNavn = data;
					} else if ( FREDT_NAVN_KEY.equals( dataKey ) ) {
						fredtNavn = data;
					} else if ( BEKEN_FORM_KEY.equals( dataKey ) ) {
						bekenForm = data;
					}
				}

				// Every td, value cells included, is tested as a possible key. The match is exact,
				// case-sensitive and untrimmed, so "Navn" or " navn" does not count as the navn
				// key.
				String chars = parsedCharacters.toString();
				boolean hasValidElement = ( chars.equals( OBJECKT_NAVN_KEY ) || chars.equals( NAVN_KEY ) || chars.equals( BEKEN_NAVN_KEY ) || chars.equals( BEKEN_FORM_KEY ) || chars.equals( SITE_NR_KEY ) || chars.equals( FREDT_NAVN_KEY ) || chars.equals( FRED_NAVN_KEY ));
				foundElement = hasValidElement;
				if ( hasValidElement ) {
					dataKey = parsedCharacters.toString();
				}
			}
		}



		@Override
		public void characters( char[] ch, int start, int length ) throws SAXException {
			// The parser may deliver one text run in several calls, so each piece is appended
			// rather than replacing the buffer.
			parsedCharacters.append( new String( ch, start, length ) );
		}
	}

	public String parseDescription( Area area, DescriptionHandler handler ) {
		String description = area.getDescription();

		// Keeps everything from "<body" through the closing tag, where 7 is the length of
		// "</body>". This runs before the try block, so a description lacking either marker throws
		// out to the caller.
		String body = description.substring( description.indexOf( "<body" ), description.lastIndexOf( "</body>") + 7 );

		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			XMLReader reader = parser.getXMLReader();

			// Answers every external entity or DTD lookup with an empty stream, so parsing does
			// not try to load it.
			reader.setEntityResolver( new EntityResolver() {
				@Override
				public InputSource resolveEntity( String publicId, String systemId ) {
					return new InputSource( new StringReader( "" ) );
				}
			} );

			Handler parserHandler = new Handler();
			reader.setContentHandler( parserHandler );

			reader.parse( new InputSource( new StringReader( body ) ) );
			// parse() returns only after the whole body has been read, so the handler's fields
			// hold their final values by this point.
			return handler.handleDescription( parserHandler.objektNavn, parserHandler.navn, parserHandler.bekenNavn, parserHandler.siteNr, parserHandler.fredNavn, parserHandler.fredtNavn , parserHandler.bekenForm );
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
}
