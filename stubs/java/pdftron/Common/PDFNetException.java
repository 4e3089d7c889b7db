package pdftron.Common;

// Stands in for PDFTron's checked exception pdftron.Common.PDFNetException.

public class PDFNetException extends Exception {
	public PDFNetException(String message) {
		super(message);
	}
}
