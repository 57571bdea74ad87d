package priravik.server;

/**
 * What a plugin hands back from getHttpResponse or getLowLevelHttpResponse. Either
 * responseData (with its code and content type) for MySpeedClient to send, or, when the plugin
 * wrote the reply itself, the number of bytes it wrote and the code it sent. A code of 404 means
 * the plugin has no such page.
 */
public class HttpResponse
{
	public int responseCode = 200;
	public String responseContentType;
	public byte[] responseData;
	public int bytesWritten;
}
