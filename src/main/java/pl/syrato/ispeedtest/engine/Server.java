/*
 * Loads test servers from two JSON endpoints and turns them into immutable Server objects.
 * fetchServerLists calls downloadText for each URL, parseServers reads the JSON into mutable
 * ServerInfo records, and buildServers drops entries without a domain and fills gaps before
 * handing each record to the constructor, which applies its own defaults. The two resulting lists
 * are returned together in a ServerGroups. The requests run one after the other on the calling
 * thread.
 */
package pl.syrato.ispeedtest.engine;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.syrato.log.Log2;

public class Server {
	
	public static String allServersUrl = "http://www.speedcheckerapi.com/Servers.svc/json/GetAllServers";
	public static String userServersUrl = "http://www.speedcheckerapi.com/Servers.svc/json/ServersForUser";
   	
    /**
     * Built from a double-brace anonymous ServerInfo; the fields it leaves unset take the
     * constructor defaults: id 0, empty city, and "/" for both paths.
     */
    public static final Server downloadServer = new Server( new ServerInfo(){ {
        scheme = "http";                        
        domain = "downloads.broadbandspeedchecker.co.uk";
        script = "php";
        name = "Default";
        country = "UK";
        version = 2;
    }});
    
    private String scheme;
	private String domain;
	private int serverId;
	private String country;
	private String city;
	private int version;
	private String name;
	private String script;
	private String downloadPath;
	private String uploadPath;
	
	// Getters	
	public String getScheme() {
		return scheme;
	}

	public String getDomain() {
		return domain;
	}
	
	public int getServerId() {
		return serverId;
	}

	public String getCountry() {
		return country;
	}

	public String getCity() {
		return city;
	}
	
	public String getScript() {
		return script;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public String getUploadPath() {
		return uploadPath;
	}
	
	/**
	 * Copies each field, substituting a default when it is null or empty, and writes that default
	 * back into si, so the caller's object is changed. downloadPath is settled before uploadPath
	 * because a missing uploadPath takes its value; a null si becomes a blank ServerInfo.
	 */
	public Server(ServerInfo si) {
		if ( ! Validator.isPresent(si)) {
			si = new ServerInfo();
		}
		if ( ! Validator.isNonEmptyString(si.scheme)) {
			si.scheme = "";
		}
		this.scheme = si.scheme;
		if ( ! Validator.isNonEmptyString(si.domain)) {
			si.domain = "";
		}
		this.domain = si.domain;
		if ( ! Validator.isNumber(si.id)) {
			si.id = 0;
		}
		this.serverId = si.id;
		if ( ! Validator.isNumber(si.version)) {
			si.version = 1;
		}
		this.version = si.version;
		if ( ! Validator.isNonEmptyString(si.name)) {
			si.name = "Untitled";
		}
		this.name = si.name;
		if ( ! Validator.isNonEmptyString(si.country)) {
			si.country = "";
		}
		this.country = si.country;
		if ( ! Validator.isNonEmptyString(si.city)) {
			si.city = "";
		}
		this.city = si.city;
		if ( ! Validator.isNonEmptyString(si.downloadPath)) {
			si.downloadPath = "/";
		}
		this.downloadPath = si.downloadPath;
		if ( ! Validator.isNonEmptyString(si.uploadPath)) {
			si.uploadPath = this.downloadPath;
		}
		
		this.uploadPath = si.uploadPath;
		
		if ( ! Validator.isNonEmptyString(si.script)) {
			si.script = "";
		}
		this.script = si.script;
	}
	
	/**
	 * A failed download, unparsable text or a list with no usable entry leaves that group as an
	 * empty list, never null.
	 */
	public static ServerGroups fetchServerLists() {
		
		ServerGroups sg = new ServerGroups();
		sg.servers = new ArrayList<Server>();
		sg.userServers = new ArrayList<Server>();
		
        List<ServerInfo> serverInfos = parseServers(downloadText(allServersUrl));
        if (Validator.isNonEmptyList(serverInfos)) {
            List<Server> servers = buildServers(serverInfos);
            if (servers.size() > 0) {
                sg.servers = servers;
            }
        }
        List<ServerInfo> userServerInfos = parseServers(downloadText(userServersUrl));
        if (Validator.isNonEmptyList(userServerInfos)) {
            List<Server> servers = buildServers(userServerInfos);
            if (servers.size() > 0) {
                sg.userServers = servers;
            }
        }
  
		return sg;
	}
	
	/**
	 * The "" placeholders for the paths are replaced again in the constructor, so an entry lacking
	 * both folder paths ends with "/" for each, while a missing name becomes the domain and a
	 * missing scheme becomes "http".
	 */
	private static List<Server> buildServers(List<ServerInfo> serverInfoList) {
		if ( ! Validator.isPresent(serverInfoList)) serverInfoList = new ArrayList<ServerInfo>();
		List<Server> result = new ArrayList<Server>();
		
		for (ServerInfo si : serverInfoList) {
			if ( ! Validator.isPresent(si)) continue;
			if ( ! Validator.isNonEmptyString(si.domain)) continue;
			if ( ! Validator.isNonEmptyString(si.scheme)) { si.scheme = "http"; }
			if ( ! Validator.isNumber(si.id)) { si.id = 0; }
			if ( ! Validator.isNumber(si.version)) { si.version = 1; }
			if ( ! Validator.isNonEmptyString(si.name)) { si.name = si.domain; }
			if ( ! Validator.isNonEmptyString(si.country)) { si.country = ""; }
			if ( ! Validator.isNonEmptyString(si.city)) { si.city = ""; }
			if ( ! Validator.isNonEmptyString(si.downloadPath)) { si.downloadPath = ""; }
			if ( ! Validator.isNonEmptyString(si.uploadPath)) { si.uploadPath = ""; }
			if ( ! Validator.isNonEmptyString(si.script)) { si.script = ""; }

			Server s = new Server(si);
			Log2.log("Server found: "+s.getDomain());
			result.add(s);
		}
	
		return result;
	}
	
    /**
     * Posts to the URL and returns the body decoded as UTF-8, or null after any exception.
     */
    private static String downloadText(String url) {
        try {
            // make url safe for request
            URL url2 = new URL(url);
            URI uri = new URI(
                    url2.getProtocol(), url2.getUserInfo(), url2.getHost(),
                    url2.getPort(), url2.getPath(), url2.getQuery(),
                    url2.getRef());
            
            // execute
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost request = new HttpPost(uri);
            HttpResponse response = httpclient.execute(request);
            
            // read response body as text
            return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

        } catch (Exception e) {
            Log2.log("Cannot download server list");
        	e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Text that is not a JSON array yields an empty list. An element that is not an object, or
     * that lacks a Location object, is skipped by the inner catch, while a missing Id or Version
     * only leaves that field null for buildServers to default.
     */
    private static List<ServerInfo> parseServers(String text) {
    	List<ServerInfo> serverInfos = new LinkedList<ServerInfo>();
    	// downloadText gives null when the list could not be fetched
    	if ( ! Validator.isPresent(text)) return serverInfos;
        try {
        	JSONArray array = new JSONArray(text);
        	
        	for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject object = array.getJSONObject(i);
					
					ServerInfo si = new ServerInfo();
					
					// The null fallback leaves absent keys null, which the Validator checks treat
					// as missing.
					si.scheme = object.optString("Scheme", null);		
					si.domain = object.optString("Domain", null);
			    	try {
						si.id = object.getInt("Id");
			    	} catch (JSONException e) {
			    		e.printStackTrace();
					} 
			    	try {
						si.version = object.getInt("Version");
			    	} catch (JSONException e) {
						e.printStackTrace();
					}

			    	JSONObject location = object.getJSONObject("Location");
			    	si.country = location.optString("Country", null);
					si.city = location.optString("City", null);
					
					si.script = object.optString("Script", null);
					si.downloadPath = object.optString("DownloadFolderPath", null);
					si.uploadPath = object.optString("UploadFolderPath", null);

					serverInfos.add(si);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			
        } catch (JSONException e) {
			e.printStackTrace();
		}
        
        return serverInfos;
    }
	
	/**
	 * Boxed Integer fields let an absent id or version stay null instead of reading as zero.
	 */
	public static class ServerInfo {
		public String scheme;
		public String domain;
		public Integer id;
		public Integer version;
		public String name;
		public String country;
		public String city;
		public String script;
	    public String downloadPath;
	    public String uploadPath;
	}

	public static class ServerGroups {
		List<Server> servers;
		List<Server> userServers;
	}
}
