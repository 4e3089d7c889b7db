package pdftron.PDF;

// Stands in for PDFTron's library entry point pdftron.PDF.PDFNet. It takes no licence: the key
// argument is ignored (the app passes a placeholder) and this stand-in runs unlicensed.

import android.content.Context;

public class PDFNet {

	public static void initialize(Context context, int resourceId, String licenseKey) {
	}
}
