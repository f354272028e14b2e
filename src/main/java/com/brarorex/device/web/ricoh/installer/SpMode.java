package com.brarorex.device.web.ricoh.installer;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;

import okhttp3.MultipartBody;

/**
 * <p>Encode the service program (SP Mode) requests for the ricoh.</p>
 * If we ever need to extend beyond writing SP values then we should transmute this to a chain pattern to fold the
 * extra headers, sp values and members into a final one 'create' function.
 */
public class SpMode
{
	/**
	 * Holds only static helpers and nested types, so it is never instantiated.
	 */
	private SpMode() {}

	/**
	 * Each prefix is joined to the item's 1-based index to name a form field, for example "sp1",
	 * "spsub1", "type1" and "data1".
	 */
	public static final String PREFIX_SP = "sp";
	public static final String PREFIX_SP_SUB = "spsub";
	public static final String PREFIX_TYPE = "type";
	public static final String PREFIX_ENDIAN = "endian";
	public static final String PREFIX_DATA = "data";
	/**
	 * Sent unchanged as the "acl" field of every read and write request.
	 */
	private static final String ACL = "VgwZ1jgUAgPa2QI+wTu35t+CHetslM3L2sCC8cR0oWntxta7cZFGSzWo3+0/j3Hd9BM0EpiIalDzvJNjlx7IcuKHW3R6tRhG+mLWLPh3rzD5AKqgCrgSMuQHdx5AjDvW17GOCk6Ajn1uSK6751Fpe1blil1CL+AIWOEw/I0mR3w=iOrrXpC4DUTLC5pVb1qdvsjLVszkFR3H8YKYOHyEqDLfwlrSTJvISm+xRkktBfKDSXs95uT/vkBNX2ZOjt4VnRVUAyznbLODTb7qDvCu8ibfihjPWLE7/IqHbdraiIsoJMqr/4VwvL3qYzrXDr7Sf+1tLo45cEMNWRKaoq7I8OIqKARXR5t+xaMCdwmdqS/qGoAwBkEaws7tt3n19FMh4+Aavjg1SKRntOS12zNmrWfGGLdbG/em+z9xhFO9ash5eO3joLOPwnvJ5G05P5XIk33XxsJKFx/gupucDJBcLe1qETRsazS8Af/tfi/cLFJAwB4IRZTfY9TjGadlep9ME2uXK8AcjHUPNpQyXEevpUNZfSJIUn//hUw8bonmUlcef08j/y3oWEmu934D2HXRnXVFOJ3HnM/E1hMOHTNwWR3P0D647zUL5/G9V8k0ElvQpCXxom3J51VKw9uYGIL6vJa3acnc+pOm1McHhmH+4BrPlgZWEafjrctSSV0Bz1t+JRN7SPm4mQFRFafs0dnCOW6NCP4mfU1vB9/ISZ/AZqwRX5g+Ddm1JJL2qbejFk5km9DKk9NrFWK6s1GgiEEIGk2xke3ebPvu0X11g54pP9xjZ8qaveLns6QP6i55DIerzrDhdEYjEfP0jpwoIj51HS3J+Yeb5OV1yi0xT1ec27QbyvNcfYdGKNn3bpsdgDhu18z1g1gJaMH97lR2iX72UjfL+M+I4/N/m+LuMWhMvaVXbLqSc3WqkAnBl3q0Imc/c74Si834WBEFahOMqeRFhcAZ8c8o8HCljpKUL6SAbUHUYLY74qlOARniA1h17jYozIiARh+HhA0TIy/c7Df7FVVm7vcLa3a5k8LW7H9hLZHP4U2e6Fvs84noVnTdmO4o4ex5nsibkxkdVZ4/MMguSFzq00s6XVjlWqBHkVTk07KYtojoAfm38fDecuI+nSEkmobbz7L+LB7p11FpMB/HY4Pl1FX7Tcin1kXQqqgdWNReoFApMW1Y23bV7Or3iU0kvKs02j8int2lMSduPqG7EOL4/ae1TJL/4r3i2KBUEYJz9kkRsFvOk8yig3Rsj9FmlaYnNvKbwWv/TfQfFVLNE4EbIxX/+uEZIoMy0rYEny7dSB68lUclahMpxLLm1WdL1YEv67bGv0/ZQT1E5Z6Zdy0Jb+S2siHeaXbhNgOB/5eWoPFHaqLR4aBBu0PF07yy+yA6DterMfdkpC4Sv0iJ6fAo+I/4zH93RX806NJpKAaORkyHI9OjrxpyDSARBpsD3AD1Ppha0BdsomqWJBDTDqjTKd91AJ4wM9bwoowwr1GP07UNHoT2EqaSDtCHxB+d21DkAxXLQ+fr7IS2Q6ZRVqU8DMkvHdDXzicWI1hk69dExiJiB0M1ncTUOn5nX3Azch/B/MOsxjfhLRTXsMsbLTE6+xtaADTmZe4cmBa58gRt0bk+Ann9OYpR01sOQcBIguZc+jugay6bNAmr7+erHJRhudyiRmJ2AYFC/EQWoYNZsBsw4atMv/5mwYeR3K+zjHTCG0TtDfDz50CIFF5YKOG+/fh8ADAo/EmVGMGkg1XN+KOpYKXBN9XbduaM6JJOQAHNg/7ikNt/RMsW2csn8gk7lvLVpHf11tyhQNoChoqdAgKswZUHMjjJUOkwCsQ2VjEYgu+9lfMnMpByz4v7Vv1iWuQqxMSsO18SKvuFFftzVijCoqWbaxZCED+zNjf0H/JPWuzppG+3hMu1KOukTqXZbi6E9GZxlV6NKrwIdVeQRyvMIMHPJ2Qcm/1GYXdKAqEgA4clSs5X3ZNdnQGqfdpRphiahMpIWIuYFC4oGMqdKL5C9edT1zRxusr3seoQyMtWzOQVHcfxgpg4fISoMpmNImQVeJWVbX3MP+melbpUQd3ThjR+E/TYG8gaHRdkvwAZvMJWuWfvu6HAE1XhZFUof6lcpC5WpXLVxperL1a7LmUwVshmi3lbTvYbcwzv8LKc+J5IUFGktoNDm6nUVzqokGBMTRxRjanmFqg9ad5E+o4d/Ug3kSjp30iVV6QCOq0zWLFu2Iw41cI13HN2hP7WPy8ltuZVeETAqZLjkSkYdfmtrNpAD6atq24ZpUfiLxHSSBwh/Bx9CuCZVFU4wXDjAIDCMOR8d8j0t1DAvike5UTN8yMch3/2d2n3eiFaKiEndAS/7BTWCs40SU25KFTUPiNYcEqWbRseIsOr+diuoKFC0Qk0LLFrfVkHU77Q0Dch44hIBa24jdv0+0U6z/v1i1GH58m1kPOqG+WUMPlPDbe553npx46mCD3NGM/5";

	/**
	 * <p>The clear program does <strong>not</strong> reset all programs, just the ones we mess with.</p>
	 * We should house this info in a resource.
	 */
	public static ServiceProgram[] clearSpProgramArray( String modelName )
	{
		// Returns a new array on every call. Sub-number 101 of 05401 goes back to 0 here, while
		// the program array sets it to 4.
		return new ServiceProgram[]{

			new ServiceProgram( "05712", "3", (byte)0, modelName, false ), // code page
			new ServiceProgram( "05712", "2", (byte)0, modelName, false ), // encoding
			new ServiceProgram( "05401", "101", (byte)0, modelName, false )  // Value Off: Only authenticate with the device used to login. Reset to ensure engine shows option.

		};
	}

	/**
	 * <p>The program to be loaded onto the device. Control 'sfp' specific values from here.</p> We should house this
	 * info in a resource.
	 */
	public static ServiceProgram[] getSpProgramArray( String modelName )
	{
		// Returns a new array on every call, so a caller can change it without affecting other
		// callers. Entries flagged true are mfdOnly and are dropped for sfp devices.
		return new ServiceProgram[]{

			new ServiceProgram( "05401", "101", (byte)4, modelName, false ), // Ricoh Self-Confirmation
			new ServiceProgram( "05401", "111", (byte)1, modelName, false ), // Use the external application for authentication.
			new ServiceProgram( "05401", "112", (byte)1, modelName, false ), // Authenticate with the device only.
			new ServiceProgram( "05401", "113", (byte)1, modelName, false ), // Authentication method is set to "individual"
			new ServiceProgram( "05401", "114", (byte)1, modelName, false ), // Authentication method is used for "job login"
			new ServiceProgram( "05401", "230", (byte)1, modelName, false ), // Set the function keys in the menu.
			new ServiceProgram( "05420", "41", (byte)0, modelName, false ), // Log if user presses log credentials without
																		   // entering anything.
			new ServiceProgram( "05490", "1", (byte)1, modelName, false ), // On: Key or USB Card Reader
			new ServiceProgram( "05712", "1", (byte)2, modelName, false ), // [Charset] ISO 8859-1
			new ServiceProgram( "05712", "2", (byte)1, modelName, false ), // [Encoding] UTF8
			new ServiceProgram( "05712", "3", (byte)1, modelName, false ), // [Code Page] 850
			new ServiceProgram( "05846", "23", (byte)1, modelName, false ), // LDAP SSL.

			// A reference-only config to get the property set.
			new ServiceProgram( "25200", "1", (byte)0, modelName, false ),

			// -----------------------------------------------
			// The below turn off extra features for PC SEC
			// -----------------------------------------------
			new ServiceProgram( "05101", "7", (byte)60, "UC", modelName, false ), // inactivity timeout

			new ServiceProgram( "05101", "107", (byte)1, modelName, false ), // Basic Authentication. <code>WWW-Authenticate:
																			// Basic
																			// charset="UTF-8"</code>

			// Make it harder to access the Web App.
			new ServiceProgram( "05113", "2", (byte)0, modelName, true ), // "WJ-B4 SC 5113 2
																		 // WimProtect"--> Setting for extra protection
																		 // when in
																		 // SM mode <sp_program name="WebImage
																		 // Access"
																		 // type="number" number="05113" subnumber="2">
			new ServiceProgram( "05118", "4", (byte)0, modelName, true ), // "WJ-B4 SC 5118 4 SPTCDissmateria" -->
																		 // Confirmation of SC when submitting SPs <sp_program
																		 // name="SC When SP Submitted"
																		 // type="bit" number="05118" subnumber="4">
			new ServiceProgram( "05420", "1", (byte)0, modelName, true ), // "WJ-B4 SC 5401 1 LoginBit" -->
			new ServiceProgram( "05420", "11", (byte)0, modelName, true ), // "WJ-B4 SC 5401 11 LoginRemoteBit" -->
			new ServiceProgram( "05420", "21", (byte)0, modelName, true ), // "WJ-B4 SC 5401 21 ABBit" -->
			new ServiceProgram( "05420", "31", (byte)0, modelName, true ), // "WJ-B4 SC 5401 31 LoggingBit" -->

			// BET BOX - WJ-B4 SC 33028 1 CompanyName
			// "On: Replace your company name with text replace string"
			// "Off: Use device company name instead"
			new ServiceProgram( "33028", "1", (byte)1, "SC", modelName, true )

		};
	}

	public static ServiceProgram[] getSpProgramArray( String modelName, boolean isSfp )
	{
		ServiceProgram[] allPrograms = getSpProgramArray( modelName );
		if( !isSfp )
		{
			return allPrograms;
		}
		// Keeps the original order and drops only entries flagged mfdOnly.
		return Arrays.stream( allPrograms ).filter( sp -> !sp.isMfdOnly() ).toArray( ServiceProgram[]::new );
	}

	/**
	 * A second state name for code readability.
	 */
	public static enum SPOperation
	{
		READ,
		WRITE
	}

	/**
	 * <p>This class settles the populating the ricoh SP specifics for SP actions.</p> We should have a builder.
	 */
	public static class ServiceProgram
	{
		private final String spNumber;
		private final String spSubNumber;
		private final String modelName;

		private final String type;

		private final byte value;

		private final boolean mfdOnly;

		public ServiceProgram( String spNumber, String spSubNumber, Byte value, String modelName, boolean mfdOnly )
		{
			// When no type is given it is "UC". Only 33028/1 uses a different type, "SC".
			this( spNumber, spSubNumber, value, "UC", modelName, mfdOnly );
		}

		public ServiceProgram( String spNumber,
							   String spSubNumber,
							   Byte value,
							   String type,
							   String modelName,
							   boolean mfdOnly )
		{
			this.spNumber = spNumber;
			this.modelName = modelName;
			this.spSubNumber = spSubNumber;
			// Unboxes the Byte, so a null value throws NullPointerException here.
			this.value = value;
			this.type = type;
			this.mfdOnly = mfdOnly;
		}

		public boolean isMfdOnly()
		{
			return mfdOnly;
		}

		public String getType()
		{
			return type;
		}

		public String getSpNumber()
		{
			return spNumber;
		}

		public String getSpSubNumber()
		{
			return spSubNumber;
		}

		public byte getValue()
		{
			return value;
		}

		public MultipartBody getSpFormReadBody()
		{
			// Builds a one-item read request with sp-count 1, using the model name given at
			// construction.
			return createSPModeReadBody( modelName, this ).build();
		}

		public MultipartBody getSpFormWriteBody()
		{
			return createSPModeWriteBody( modelName, this ).build();
		}

		@Override
		public String toString()
		{
			// For example, 05712/3 with value 1 prints "SPName-05712--3 SPValue-1".
			return String.format( "SPName-%s SPValue-%s", spNumber + "--" + spSubNumber, value );
		}
	}

	private static MultipartBody.Builder createSPModeBody( int itemCount, String spCommand, String modelName )
	{
		// These are the fields shared by reads and writes. sp-count must equal the number of
		// indexed items the caller adds afterwards.
		return new MultipartBody.Builder().setType( MultipartBody.FORM ).
			addFormDataPart( "acl", ACL ).
			addFormDataPart( "sp-count", String.valueOf( itemCount ) ).
			addFormDataPart( "sp-command", spCommand ).
			addFormDataPart( "deviceID", modelName );
	}

	/**
	 * Create the request body for a SP Mode item reading.
	 * @param itemCount
	 *            The number of items being requested.
	 * @param modelName
	 *            The id of the device
	 * @return The request body.
	 */
	public static MultipartBody.Builder createSPModeReadBody( int itemCount, String modelName )
	{
		return createSPModeBody( itemCount, "read", modelName );
	}

	/**
	 * Create the request body for a SP Mode item reading.
	 * @param modelName
	 *            The id of the device
	 * @param programs
	 *            The items being requested.
	 * @return The request body.
	 */
	public static MultipartBody.Builder createSPModeReadBody( String modelName, ServiceProgram... programs )
	{
		// With no programs this gives sp-count 0 and no item fields.
		return createSPModeReadBody( modelName, Arrays.asList( programs ) );
	}

	public static MultipartBody.Builder createSPModeReadBody( String modelName, Collection<ServiceProgram> programs )
	{
		MultipartBody.Builder builder = createSPModeReadBody( programs.size(), modelName );

		// Numbering starts at 1 and rises in iteration order, so sp-count matches the last index
		// written.
		int spModeNum = 1;
		for( ServiceProgram p : programs )
		{
			builder.addFormDataPart( PREFIX_TYPE + spModeNum, p.getType() ).
				addFormDataPart( PREFIX_SP + spModeNum, p.getSpNumber() ).
				addFormDataPart( PREFIX_SP_SUB + spModeNum, p.getSpSubNumber() );
			spModeNum++;
		}

		return builder;
	}

	/**
	 * Create the request body for a SP Mode item writing.
	 * @param itemCount
	 *            The number of items being written.
	 * @param modelName
	 *            The id of the device
	 * @return The request body.
	 */
	public static MultipartBody.Builder createSPModeWriteBody( int itemCount, String modelName )
	{
		return createSPModeBody( itemCount, "write", modelName );
	}

	/**
	 * Create the request body for a SP Mode item writing.
	 * @return The request body.
	 */
	public static MultipartBody.Builder createSPModeWriteBody( String modelName, ServiceProgram... programs )
	{

		return createSPModeWriteBody( modelName, Arrays.asList( programs ) );
	}

	public static MultipartBody.Builder createSPModeWriteBody( String modelName, Collection<ServiceProgram> programs )
	{
		MultipartBody.Builder builder = createSPModeWriteBody( programs.size(), modelName );

		// Numbering starts at 1 and rises in iteration order, so sp-count matches the last index
		// written.
		int spModeNum = 1;
		for( ServiceProgram p : programs )
		{
			// The value is sent as exactly one byte in Base64. For example, 60 becomes "PA==" and
			// 1 becomes "AQ==". A cast value above 127 is still sent as one byte.
			builder.addFormDataPart( PREFIX_TYPE + spModeNum, p.getType() ).
				addFormDataPart( PREFIX_SP + spModeNum, p.getSpNumber() ).
				addFormDataPart( PREFIX_SP_SUB + spModeNum, p.getSpSubNumber() ).
				addFormDataPart( PREFIX_DATA + spModeNum,
					Base64.getEncoder().encodeToString( new byte[]{p.getValue()} ) );
			spModeNum++;
		}

		return builder;
	}

}
