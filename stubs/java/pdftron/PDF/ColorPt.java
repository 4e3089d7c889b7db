package pdftron.PDF;

// Stands in for PDFTron's colour pdftron.PDF.ColorPt (RGB components 0..1).

public class ColorPt {

	public ColorPt(double r, double g, double b) {
	}
}
