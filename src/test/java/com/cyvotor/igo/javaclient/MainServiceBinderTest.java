package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainService's binder, as a bound client calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceBinderTest {
	@Test
	public void function1FillsItsOutArray() throws Exception {
		MainService service = Robolectric.buildService(MainService.class).create().get();
		// The binder handed to a bound client is a Service1; function1 answers through the
		// caller's array as well as its return value.
		Service1 binder = (Service1) service.onBind(new Intent(Application.anApplication, MainService.class));
		// Two slots, one for each value function1 is expected to write.
		String[] out = new String[2];
		assertTrue(binder.function1("fruit", out));
		assertArrayEquals(new String[] {"banana", "citrom"}, out);
	}
}
