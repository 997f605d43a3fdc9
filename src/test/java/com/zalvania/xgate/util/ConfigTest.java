/*
 * Checks that Config and IniProperties load routers and settings from the ini data: router order
 * and filtering, the network connection index, what setCurrentRouter stores, and how sections,
 * keys and values are read. Each test starts from files reset by TestSupport; writeIni replaces
 * the data for the ordering and override cases.
 */
package com.zalvania.xgate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.zalvania.xgate.TestSupport;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Before
	public void setUp() {
		TestSupport.resetFiles();
	}

	@Test
	public void applicationFromManifestLoadsTheShippedRouters() {
		// The application created from the manifest has set XGateApplication.CONTEXT to itself.
		assertSame(RuntimeEnvironment.getApplication(), XGateApplication.CONTEXT);
		String[] names = { "Network Connection", "Iridium Modem", "WXA Router", "Iridium GO", "Maxwell Router" };
		// Five routers load, in the order listed in names.
		assertEquals(names.length, Config.ROUTERS_IN_ORDER.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], Config.ROUTERS_IN_ORDER.get(i).getName());
		}
		// the Serial Modem section has an unsupported ipproto and is skipped
		assertFalse(Config.ROUTERS.containsKey("Serial Modem"));
		assertEquals(0, Config.NETWORK_CONNECTION_INDEX);
		assertEquals("mail.xgate.example", Config.CONFIG_HOSTS.get(0).getServer_ip());
		assertEquals("8025", Config.CONFIG_PORTS.get(0));
		UserAccount account = new UserAccount();
		assertEquals("web.xgate.example", account.getWebProxyServer());
		assertEquals("3119", account.getWebProxyPort());
		XGateRouter at = Config.ROUTERS.get("Iridium Modem");
		assertEquals("at", at.getIpproto());
		// The dial chat string is kept as written, spaces and $dialno included.
		assertEquals("ATZ AT+CBST=71,0,1 ATD$dialno", at.getIpdialchat());
		assertEquals(2101, at.getIpdialport());
	}

	@Test
	public void networkConnectionIndexFollowsTheIniOrder() throws Exception {
		// Network Connection listed second gives index 1 though its key is 0, so the index follows
		// line order.
		TestSupport.writeIni("0=Network Connection\n1=Iridium Modem", "1=Iridium Modem\n0=Network Connection");
		assertEquals(1, Config.NETWORK_CONNECTION_INDEX);
		assertEquals("Network Connection", Config.getCurrentRouter().getName());
	}

	@Test
	public void aRouterKeepsBothItsOverrideAndNetworkSettings() throws Exception {
		// The override and network values written here must both reach the JSON stored under the
		// router preference.
		TestSupport.writeIni("ipbufsz=1024\noverride=false", "ipbufsz=1024\noverride=true\nnetwork=false");
		Config.setCurrentRouter(Config.ROUTERS.get("Iridium Modem"));
		String stored = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).getString("router", null);
		// The stored text is the failure message.
		assertTrue(stored, stored.contains("\"override\":true") && stored.contains("\"network\":false"));
	}

	@Test
	public void iniPropertiesKeepFileOrder() throws Exception {
		IniProperties ini = new IniProperties();
		// The semicolon line is skipped, spaces around = are trimmed, and a value is split at the
		// first = only.
		ini.load(new ByteArrayInputStream("; comment\n[B]\nz=1\na = 2\n[A]\nk=v=w\n".getBytes()));
		assertEquals(java.util.Arrays.asList("z", "a"), ini.getOrderedListForSection("B"));
		assertEquals("2", ini.getProperty("B", "a"));
		assertEquals("v=w", ini.getProperty("A", "k"));
		// A missing section gives null and an empty iterator rather than an exception.
		assertNull(ini.getProperty("C", "k"));
		assertFalse(ini.properties("C").hasNext());
	}
}
