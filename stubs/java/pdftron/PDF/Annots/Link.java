package pdftron.PDF.Annots;

// Stands in for PDFTron's link annotation pdftron.PDF.Annots.Link.

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class Link extends Annot {

	private final Action action;

	private Link(Rect rect, Action action) {
		super(rect);
		this.action = action;
	}

	public static Link create(PDFDoc doc, Rect pos, Action action) throws PDFNetException {
		return new Link(pos, action);
	}

	public Action getAction() {
		return action;
	}
}
