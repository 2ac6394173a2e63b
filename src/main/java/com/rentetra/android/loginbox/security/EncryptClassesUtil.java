package com.rentetra.android.loginbox.security;

import com.rentetra.android.loginbox.util.Security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Ant task that encrypts the JS resources found in a directory.
 * <p>
 * Each encrypted file is written next to its source with a ".log" extension,
 * and its decrypted form with a ".log.decrypted" extension.
 * 
 */
public class EncryptClassesUtil extends Task {

	/**
	 * One shared instance built from the JS key serves both the encrypt step and the read-back
	 * check.
	 */
	private static Security securityUtil = new Security(Security.getJSKey());

	/**
	 * Stores the base dir of the JS resources to encrypt.
	 */
	private String dir;

	@Override
	public void execute() throws BuildException {
		// The directory comes from setJsDir; if it was never set, new File(null) throws and the
		// build fails.
		System.out.println("JS directoy is : ==================" + this.dir);
		try {
			// Register the BouncyCastle (SpongyCastle) provider
			java.security.Security.addProvider(new BouncyCastleProvider());

			// Encrypting the files
			File directory = new File(this.dir);
			// get all the files from a directory
			File[] fList = directory.listFiles();
			// listFiles returns null for a missing or unreadable directory, so this line throws
			// and the catch turns it into a BuildException.
			System.out.println("Number of script : ==================" + fList.length);
			
			for (File f : fList) {
				// We are only interested in JS files
				if (f.getAbsolutePath().endsWith(".js")) {
					System.out.println("Encrypting : ==================" + f.getAbsolutePath());
					BufferedReader rd = new BufferedReader(new FileReader(f));
					StringBuffer buf = new StringBuffer();
					String line = null;
					while ((line = rd.readLine()) != null) {
						// readLine strips line endings, so each line gets a "\n" back; a CRLF
						// source is rewritten with LF only.
						buf.append(line + "\n");
					}
					System.out.println(buf.toString());

					rd.close();

					String encryptedContent = securityUtil.encrypt(buf.toString());

					// If encrypt returns null, no ".log" file is written and the read-back below
					// gets a null path.
					String encFileName = null;
					if (encryptedContent != null) {
						// The name is cut at the last dot, so "a.js" becomes "a.log".
						encFileName = f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf('.')) + ".log";
						File encFile = new File(encFileName);
						FileWriter fr;
						fr = new FileWriter(encFile);
						fr.write(encryptedContent);
						fr.flush();
						fr.close();
					}

					// This reads back the file just written; a failed read-back gives null, and no
					// ".log.decrypted" file is written.
					String decryptedContent = readEncryptedResource(encFileName);

					// Write the decrypted content out so it can be compared
					// with the original
					if (decryptedContent != null) {
						String decryptedFileName = f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf('.'))
								+ ".log.decrypted";
						File decFile = new File(decryptedFileName);
						FileWriter fr;
						fr = new FileWriter(decFile);
						fr.write(decryptedContent);
						fr.flush();
						fr.close();
					}

				}
			}
		}

		catch (Exception ex) {
			ex.printStackTrace();
			// Any failure on any file stops the whole task, and files already done keep their
			// output.
			throw new BuildException(ex);
		}
	}

	public static void decrypt256(SecretKeySpec key, Cipher cipher, byte[] cipherText, int ctLength)
			throws InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		cipher.init(Cipher.DECRYPT_MODE, key);
		// getOutputSize may be larger than the real plaintext, so only the first ptLength bytes
		// are valid.
		byte[] plainText = new byte[cipher.getOutputSize(ctLength)];
		int ptLength = cipher.update(cipherText, 0, ctLength, plainText, 0);
		ptLength += cipher.doFinal(plainText, ptLength);
		System.out.println(new String(plainText));
		System.out.println(ptLength);
	}

	/**
	 * Lines are joined without separators before decrypting, so the encrypted text must not depend
	 * on line breaks.
	 */
	public static String readEncryptedResource(String filePath) {
		String line = null;
		StringBuilder content = new StringBuilder();
		StringBuilder decryptedContentBuilder = new StringBuilder();

		try {
			InputStream is = new FileInputStream(filePath);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			while ((line = br.readLine()) != null) {
				content.append(line);
			}

			String decryptedContent = securityUtil.decrypt(content.toString());

			is.close();
			// The decrypted script is wrapped as a "javascript:" URL that runs it inside an
			// anonymous function.
			decryptedContentBuilder.append("javascript: (function(){");
			decryptedContentBuilder.append(decryptedContent.toString());
			decryptedContentBuilder.append("})()");
		} catch (Exception e) {
			// A read or decrypt failure, or a null path, returns null.
			return null;
		}

		return decryptedContentBuilder.toString();
	}

	public String getDir() {
		return this.dir;
	}

	/**
	 * The setter is named setJsDir, so the build attribute is jsDir even though the getter is
	 * getDir.
	 */
	public void setJsDir(String jsDir) {
		this.dir = jsDir;
	}

}
