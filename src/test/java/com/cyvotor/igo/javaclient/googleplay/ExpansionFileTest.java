package com.cyvotor.igo.javaclient.googleplay;

import static org.junit.Assert.*;

import android.os.Environment;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.host.Host;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect.ByteArrayRegion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

/** The names of the Play expansion files, as the engine asks for them. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {
	/**
	 * Config fields are static, so the value is saved by the test and restored after it.
	 */
	private int patchVersion;

	/** Calls a functor without arguments as the engine does and reads the one string it answers. */
	private static String call(String functor) throws Exception {
		// Two zero bytes: a call with no arguments.
		ByteArrayRegion r = AndroidGo.getInstance().callFunctor(functor, new ByteArrayInputStream(new byte[2]));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.buffer, 0, r.size));
		assertEquals(1, in.readShort());
		in.readShort();                 // offset of the answer
		assertEquals(4, in.readByte()); // TYP_WSTRING
		// readUTF reads a 2-byte length and then the bytes, the same layout as a WSTRING answer.
		return in.readUTF();
	}

	@After
	public void restore() {
		Config.play_patch_exp_version = patchVersion;
		Host.shutDown();
	}

	@Test
	public void mainIsTheNewestOnTheCard_patchTheConfiguredVersion() throws Exception {
		patchVersion = Config.play_patch_exp_version;
		String pkg = Application.anApplication.getPackageName();
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
		obb.mkdirs();
		// Two main files on the card: the one with the higher number, 7, is expected.
		new File(obb, "main.3." + pkg + ".obb").createNewFile();
		new File(obb, "main.7." + pkg + ".obb").createNewFile();
		Host.device();
		Host.startEngine();
		// Set after startup; the patch name follows the configured value even though no patch file
		// exists on the card.
		Config.play_patch_exp_version = 9;

		assertEquals(obb + "/main.7." + pkg + ".obb", call("android.googleplay.get_main_exp_filename"));
		assertEquals(obb + "/patch.9." + pkg + ".obb", call("android.googleplay.get_patch_exp_filename"));
	}
}
