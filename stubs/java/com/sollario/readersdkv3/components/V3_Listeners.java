package com.sollario.readersdkv3.components;

// Stands in for the maker's reader SDK listener holder com.sollario.readersdkv3.components.V3_Listeners.

public class V3_Listeners {

	public interface ProgressListener {
		void updateProgress(Integer progress);
		void interupted();
		void finished();
	}
}
