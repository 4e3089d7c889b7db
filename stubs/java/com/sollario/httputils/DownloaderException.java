package com.sollario.httputils;

// Stands in for the maker's com.sollario.httputils.DownloaderException: why a retriever failed.

public class DownloaderException extends Exception {

	public enum ERROR {
		/** The download failed; a kept copy exists (fileDidNotParse hands it back). */
		BADDOWNLOAD,
		/** Neither the network nor a kept copy gave a body. */
		BADDOWNLOAD_NOCACHE
	}

	private final ERROR error;
	private final int httpCode;

	public DownloaderException(ERROR error, int httpCode, Throwable cause) {
		super(error.name() + " (HTTP " + httpCode + ")", cause);
		this.error = error;
		this.httpCode = httpCode;
	}

	public ERROR error() {
		return error;
	}

	/** The HTTP status of the failed request, 0 when no answer came. */
	public int getHttpCode() {
		return httpCode;
	}
}
