/*
 * Plain JUnit tests of Server. They cover the defaults for missing fields, reaching the private
 * parser and builder through reflection to check which JSON entries are kept, and fetching server
 * lists from addresses that cannot be reached.
 */
package pl.syrato.ispeedtest.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;

public class ServerTest {

	@Test
	public void missingFieldsGetDefaults() {
		// A null info gives empty strings, id 0 and "/" for both paths.
		Server empty = new Server(null);
		assertEquals("", empty.getScheme());
		assertEquals("", empty.getDomain());
		assertEquals(0, empty.getServerId());
		assertEquals("/", empty.getDownloadPath());
		assertEquals("/", empty.getUploadPath());
		assertEquals("", empty.getScript());

		Server.ServerInfo info = new Server.ServerInfo();
		info.downloadPath = "/files/";
		// When no upload path is set, the download path is used for uploads.
		assertEquals("/files/", new Server(info).getUploadPath());
	}

	@SuppressWarnings("unchecked")
	private static List<Server> parse(String text) throws Exception {
		Method parse = Server.class.getDeclaredMethod("parseServers", String.class);
		Method build = Server.class.getDeclaredMethod("buildServers", List.class);
		parse.setAccessible(true);
		build.setAccessible(true);
		return (List<Server>) build.invoke(null, parse.invoke(null, text));
	}

	@Test
	public void parsingDropsEntriesWithoutDomainOrLocation() throws Exception {
		List<Server> servers = parse("[{\"Id\": 7, \"Domain\": \"a.test\", \"Location\": {\"City\": \"Gdansk\"}},"
				+ " {\"Id\": 8, \"Location\": {\"City\": \"Lodz\"}}, {\"Id\": 9, \"Domain\": \"c.test\"}]");

		// Only the first entry has both a Domain and a Location, so it is the only one kept.
		assertEquals(1, servers.size());
		Server server = servers.get(0);
		assertEquals("a.test", server.getDomain());
		assertEquals(7, server.getServerId());
		// The scheme defaults to http, and a missing country reads as an empty string.
		assertEquals("http", server.getScheme());
		assertEquals("Gdansk", server.getCity());
		assertEquals("", server.getCountry());
		assertEquals("/", server.getUploadPath());
		// Text that is not JSON yields an empty list rather than an exception.
		assertTrue(parse("not json").isEmpty());
	}

	@Test
	public void serverListsThatCannotBeFetchedGiveEmptyLists() {
		String all = Server.allServersUrl, user = Server.userServersUrl;
		// Both static URLs point at a host under the reserved .invalid domain, which cannot
		// resolve, so both fetches fail.
		Server.allServersUrl = Server.userServersUrl = "http://unknown.invalid/";
		try {
			Server.ServerGroups groups = Server.fetchServerLists();
			assertTrue(groups.servers.isEmpty() && groups.userServers.isEmpty());
		} finally {
			// Both static URLs are restored in finally so that later tests see the real addresses
			// even if the assertion fails.
			Server.allServersUrl = all;
			Server.userServersUrl = user;
		}
	}
}
