/*
 * Downloaded file payload: content type, file data as a string, and raw bytes.
 */
package android.rpl.skillswallet.webservices;

public class FileDownloadResponse {

	public String ContentType;
	
	public String FileData;
	public byte[] FileDataBytes;
    
}
