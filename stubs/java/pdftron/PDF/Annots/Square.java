package pdftron.PDF.Annots;

// Stands in for PDFTron's square annotation pdftron.PDF.Annots.Square.

import pdftron.Common.PDFNetException;
import pdftron.PDF.Annot;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;

public class Square extends Annot {

	private Square(Rect rect) {
		super(rect);
	}

	public static Square create(PDFDoc doc, Rect pos) throws PDFNetException {
		return new Square(pos);
	}
}
