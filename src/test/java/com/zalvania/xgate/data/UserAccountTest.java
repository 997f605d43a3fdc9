package com.zalvania.xgate.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

	@Test
	public void savedAccountIsReadBack() {
		UserAccount account = new UserAccount();
		assertFalse(account.isConfigured());
		account.setUsername("alice");
		account.setPassword("secret");
		account.setLimitOutbound(2);
		account.setRemoteFetchEnabled(true);
		account.save();

		UserAccount again = new UserAccount();
		assertTrue(again.isConfigured());
		assertEquals("alice", again.getUsername());
		assertEquals(2, again.getLimitOutbound());
		assertTrue(again.isRemoteFetchEnabled());
	}
}
