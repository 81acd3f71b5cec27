/*
 * Checks the 3DES receipt in both directions. A script builds one through the receipt natives and
 * the JCE DESede cipher opens it, and TripleDesCipher's output is compared byte for byte with
 * JCE's. jce serves as the reference: it turns a master key into a DESede key and runs one CBC
 * pass with an all-zero IV.
 */
package com.tordetix.crypto;

import static com.tordetix.vm.ScreenJobs.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordetix.android.PortTestRunner;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The payment receipt a script makes with natives 24712 (store id, master key) and 24713
 * (transaction id, result): "store\ntransaction\nresult\nms" under 3DES, CBC, PKCS5 padding, a
 * zero IV and the first 24 UTF-8 bytes of the master key (25 bytes here).
 */
@RunWith(PortTestRunner.class)
public class ReceiptTest {
	/**
	 * UTF-8 takes 3 bytes for the first character and 22 for the rest, 25 in all, so deriving the
	 * key must drop the last byte.
	 */
	private static final String KEY = "\u4e09-master-key-0123456789";

	private static byte[] jce(int mode, String masterKey, String padding, byte[] data) throws Exception {
		// copyOf cuts or zero-pads to 24 bytes: this KEY loses its final byte, and "short" gains
		// 19 zero bytes.
		byte[] key = Arrays.copyOf(masterKey.getBytes("UTF-8"), 24);
		Cipher cipher = Cipher.getInstance("DESede/CBC/" + padding);
		cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
		return cipher.doFinal(data);
	}

	@Test
	public void scriptMakesAReceiptThatDecryptsUnderItsKey() throws Exception {
		GameVm.reset();
		GameVm.etfState = -1;
		ModuleBuilder module = new ModuleBuilder(1);
		Code none = new Code(0).ret();
		module.function(new Code(0)
				.push(module.atom("shop7")).push(module.atom(KEY)).call(24712, 2, true).setGlobal(0)
				.global(0).push(module.atom("trx42")).push(-3).call(24713, 3, true).setGlobal(1).ret())
				.function(none).function(none).function(none).function(none).function(none);
		SanguoCanvas.resourceLoader.addResource("t_receipt.etf", 1, module.etf());
		GameVm.load("t_receipt", (byte) 0, true);
		BeamVm vm = GameVm.getByName("t_receipt").getEngine();

		String text = new String(jce(Cipher.DECRYPT_MODE, KEY, "PKCS5Padding", (byte[]) value(vm, 1)), "UTF-8");
		// The last line is a time in milliseconds, which varies between runs, so only its digits
		// are matched.
		assertTrue(text, text.matches("shop7\ntrx42\n-3\n\\d+"));
	}

	@Test
	public void cipherDecryptsWhatDesedeEncryptsAndAnotherKeyDoesNotOpenAReceipt() throws Exception {
		KeyParam key = new KeyParam("enc", Arrays.copyOf("short".getBytes("UTF-8"), 24));
		// Lengths 0, 8 and 13 pad to 8, 16 and 16 bytes. An empty message and a message of exactly
		// one block each get a whole padding block, which decryption must strip.
		for (int length : new int[] {0, 8, 13}) {
			byte[] plain = Arrays.copyOf("receipt-text-".getBytes("UTF-8"), length);
			byte[] sealed = jce(Cipher.ENCRYPT_MODE, "short", "PKCS5Padding", plain);
			TripleDesCipher cipher = new TripleDesCipher();
			cipher.init(2, key);
			assertArrayEquals(plain, cipher.doFinal(sealed, 0, sealed.length));
		}

		byte[] receipt = new SecureTransaction("shop7", KEY).finishTransaction("trx42", 0);
		// Replacing 0 with 8 changes a byte inside the first 24 key bytes. NoPadding makes JCE
		// return the garbled bytes instead of failing on bad padding, so the check falls on the
		// text itself.
		String opened = new String(jce(Cipher.DECRYPT_MODE, KEY.replace('0', '8'), "NoPadding", receipt), "UTF-8");
		assertFalse(opened.startsWith("shop7\n"));
	}

	@Test
	public void oneCipherSealsDataAtAnOffsetAndEachMessageAfresh() throws Exception {
		KeyParam key = new KeyParam("enc", Arrays.copyOf("short".getBytes("UTF-8"), 24));
		byte[] text = "..receipt-text-".getBytes("UTF-8");
		byte[] plain = Arrays.copyOfRange(text, 2, text.length);
		byte[] sealed = jce(Cipher.ENCRYPT_MODE, "short", "PKCS5Padding", plain);
		TripleDesCipher sealer = new TripleDesCipher();
		sealer.init(1, key);
		TripleDesCipher opener = new TripleDesCipher();
		opener.init(2, key);
		// Running the same cipher objects twice shows that each doFinal starts again from the zero
		// IV, so the second message seals to the same bytes as the first.
		for (int message = 0; message < 2; message++) {
			// Offset 2 skips the two dots, so only the 13 bytes of plain are sealed.
			assertArrayEquals(sealed, sealer.doFinal(text, 2, plain.length));
			assertArrayEquals(plain, opener.doFinal(sealed, 0, sealed.length));
		}
	}
}
