package pdftron.PDF;

// Stands in for PDFTron's pdftron.PDF.Page: its height, and the annotations pushed onto it.

import java.util.ArrayList;

import pdftron.Common.PDFNetException;

public class Page {

	private final double height;
	private final ArrayList<Annot> annots = new ArrayList<Annot>();

	Page(double height) {
		this.height = height;
	}

	public double getPageHeight() throws PDFNetException {
		return height;
	}

	public void annotPushBack(Annot annot) throws PDFNetException {
		annots.add(annot);
	}

	/** The annotations pushed onto this page, in order. */
	public ArrayList<Annot> getAnnots() {
		return annots;
	}
}
