/*
 * Keeps template fonts as files under filesDir/fonts, one per font name, and turns them into
 * Typefaces. downloadFontFile fetches a URL on a new thread into a temporary file in that folder,
 * then renames it to the font's name, so a font file appears only once it is complete. getTypeface
 * loads that file and caches the Typeface by name for later calls.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/** Template fonts, kept as files under filesDir/fonts/<name>. */
public class FontsMinion {
	/**
	 * Shared by all callers and touched only inside the synchronized getTypeface. Entries are
	 * never removed, so a name keeps the Typeface first loaded for it even if its file is later
	 * replaced.
	 */
	protected static final HashMap<String, Typeface> typefaces = new HashMap<>();

	protected static File fontFile(Context ctx, String fontName) {
		return new File(new File(ctx.getFilesDir(), "fonts"), fontName);
	}

	//Do we have the font locally?
	public static boolean isFontAvailable(Context ctx, String fontName, String fontUrl) {
		// The file's existence is the whole test. Downloads write under a temporary name and
		// rename at the end, so an existing file is a finished download.
		return fontFile(ctx, fontName).exists();
	}

	/** Downloads on a background thread; onDownloaded (may be null) runs on that thread once the file is in place. */
	public static void downloadFontFile(final Context ctx, final String fontUrl, final String fontName, final Runnable onDownloaded) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = fontFile(ctx, fontName);
				File part = null;
				try {
					file.getParentFile().mkdirs();
					// createTempFile gives each download its own name in the same folder as the
					// target, so the final renameTo stays within one directory.
					part = File.createTempFile("font" + fontName, ".part", file.getParentFile()); // parallel downloads never share a file
					HttpURLConnection connection = (HttpURLConnection) new URL(fontUrl).openConnection();
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
						}
					} finally {
						connection.disconnect();
					}
					// The callback runs only when the rename succeeds. A failed rename or an
					// IOException leaves no font file and no callback, and the error only goes to
					// the stack trace.
					if (part.renameTo(file) && onDownloaded != null) {
						onDownloaded.run();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				} finally {
					if (part != null) {
						// After a successful rename the temporary path no longer exists, so this
						// only removes what a failed or interrupted download left behind.
						part.delete();
					}
				}
			}
		}).start();
	}

	public static synchronized Typeface getTypeface(Context ctx, String fontName) {
		Typeface typeface = typefaces.get(fontName);
		if (typeface == null) {
			typeface = Typeface.createFromFile(fontFile(ctx, fontName));
			typefaces.put(fontName, typeface);
		}
		return typeface;
	}
}
