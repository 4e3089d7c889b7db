package pdftron.PDF.Annots;

// Stands in for PDFTron's circle annotation pdftron.PDF.Annots.Circle.

import pdftron.Common.PDFNetException;
import pdftron.PDF.Annot;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class Circle extends Annot {

	private Circle(Rect rect) {
		super(rect);
	}

	public static Circle create(PDFDoc doc, Rect pos) throws PDFNetException {
		return new Circle(pos);
	}
}
