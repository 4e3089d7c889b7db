package pdftron.PDF;

// Stands in for PDFTron's pdftron.PDF.Action; only the URI action.

import pdftron.Common.PDFNetException;

public class Action {

	private final String uri;

	private Action(String uri) {
		this.uri = uri;
	}

	public static Action createURI(PDFDoc doc, String uri) throws PDFNetException {
		return new Action(uri);
	}

	public String getURI() {
		return uri;
	}
}
