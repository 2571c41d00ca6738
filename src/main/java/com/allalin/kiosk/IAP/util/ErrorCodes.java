/*
 * Maps the numeric error codes used across the kiosk's purchase and download code to user-facing
 * messages; callers pass one of the constants below to getMessage and show the returned text.
 */
package com.allalin.kiosk.IAP.util;

public class ErrorCodes {
	/**
	 * Codes 1 and 12 both describe an invalid device type, with slightly different wording.
	 */
	public static final int Invalid_type = 1;
	public static final int Invalid_token = 2;
	public static final int Invalid_app_key = 3;
	public static final int Invalid_UUID = 4;
	public static final int Invalid_os_version = 5;
	public static final int Error_while_setting_entities = 6;
	public static final int HttpHostConnectionException = 7;
	public static final int ClientProtocolException = 8;
	/**
	 * This code reports an unwritable SD card rather than a generic I/O failure, while codes 10
	 * and 11 split unzipping failures into the storage case and all the rest.
	 */
	public static final int IOException = 9;
	public static final int Unzipping_IO_error = 10;
	public static final int Unzipping_error = 11;
	public static final int Invalid_device_type = 12;
	public static final int Unknown_server_error = 13;
	public static final int Zipexception = 14;
	public static final int JsonException = 15;
	public static final int URL_ConnectionException = 16;
	public static final int Not_publication_based = 17; //Twixl specific

	/**
	 * Returns the message for a code through a switch over the constants; any code not listed,
	 * including 0 or a negative value, falls to the default and gets the same text as
	 * Unknown_server_error, so the result is never empty or null.
	 */
	public static String getMessage(int error_code) {
		String errormessage = "";
		switch (error_code) {
		case Invalid_type:
			errormessage = "Invalid device type.";
			break;
		case Invalid_token:
			errormessage = "Invalid device token.";
			break;
		case Invalid_app_key:
			errormessage = "Invalid App Key.";
			break;
		case Invalid_UUID:
			errormessage = "Invalid UUID.";
			break;
		case Invalid_os_version:
			errormessage = "Invalid os specified.";
			break;
		case Error_while_setting_entities:
			errormessage = "Error while setting entities.";
			break;
		case HttpHostConnectionException:
			errormessage = "HttpHostConnection Exception.";
			break;
		case ClientProtocolException:
			errormessage = "Client Protocol Exception.";
			break;
		case IOException:
			errormessage = "Could not write to the SD Card.";
			break;
		case Unzipping_IO_error:
			errormessage = "Error while unzipping the publication. Is the SD Card writeable?";
			break;
		case Unzipping_error:
			errormessage = "Error while unzipping the publication.";
			break;
		case Invalid_device_type:
			errormessage = "Invalid device type given.";
			break;
		case Unknown_server_error:
			errormessage = "Unknown server error.";
			break;
		case Zipexception:
			errormessage = "Error while unzipping.";
			break;
		case JsonException:
			errormessage = "Json exception";
			break;
		case URL_ConnectionException:
			errormessage = "URL Connection error.";
			break;
		case Not_publication_based:
			errormessage = "This app requires a publication-based app on the Twixl Distribution Platform.";
			break;
		default:
			errormessage = "Unknown server error.";
			break;
		}
		return errormessage;
	}

}
