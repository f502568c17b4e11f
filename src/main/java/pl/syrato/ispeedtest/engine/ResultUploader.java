/*
 * Reports one speed test result to a remote service by putting the server id, download, upload and
 * ping values into the query string of an HTTP GET. The request blocks the calling thread, its
 * response is ignored, and any exception is logged and swallowed, so callers get no sign of
 * failure.
 */
package pl.syrato.ispeedtest.engine;

import java.net.URI;
import java.net.URL;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import pl.syrato.log.Log2;

public class ResultUploader extends ResultBase {

	public static final int[] weightsFirst = new int[] {
			15,
			65,
			20 };

	public static final int[] weightsSecond = new int[] {
			30,
			60,
			10 };

	/*
	 * Saves the results of a speedtest and sends them to the speedcheckerapi
	 * via http
	 */
	public static void saveResults(int serverId, int down, int upl, long ping) {

		Log2.log("saving results: server=" + serverId + " down=" + down + " upl=" + upl + " ping=" + ping);

		String url = "http://www.speedcheckerapi.com/saveSpeedtest.aspx?apiuserid=1&dl="
				+ down;
		url += "&ul=" + upl;
		url += "&serverID=" + serverId;
		url += "&pingTime=" + ping;

		Log2.log("requestUrl=" + url);

		try {
			URL url2 = new URL(url);
			// Rebuilding through the seven-argument URI constructor quotes characters that are
			// illegal in each component.
			URI uri = new URI(url2.getProtocol(),
					url2.getUserInfo(), url2.getHost(), url2.getPort(),
					url2.getPath(), url2.getQuery(), url2.getRef());
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet get = new HttpGet(uri);
			httpclient.execute(get);

		} catch (Exception e) {
			Log2.log("saving results exception");
			e.printStackTrace();
		}

	}

}
