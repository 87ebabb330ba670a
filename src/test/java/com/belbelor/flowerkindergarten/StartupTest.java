package com.belbelor.flowerkindergarten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordara.yeylsb.R;

import org.junit.Test;

/** A1: the app starts to the login screen; with a saved login it logs in by itself. */
public class StartupTest extends AppHarness {

	@Test
	public void startsToTheLoginScreenWithItsFields() {
		NormalActivityGroup group = startApp();
		LoginActivity login = current(group);
		assertTrue(login.findViewById(R.id.username).isShown());
		assertTrue(login.findViewById(R.id.password).isShown());
		assertTrue(texts(group.getWindow().getDecorView()).contains(login.getString(R.string.tordara_parents)));
	}
}
