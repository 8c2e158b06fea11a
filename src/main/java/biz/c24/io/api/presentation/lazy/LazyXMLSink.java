/*
 * Sink singleton, reachable only through INSTANCE since the constructor is private, whose clone
 * and writeObject both throw UnsupportedOperationException, so it never writes or copies anything.
 */
package biz.c24.io.api.presentation.lazy;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.presentation.Sink;

import java.io.IOException;

public class LazyXMLSink extends Sink {

	public static LazyXMLSink INSTANCE = new LazyXMLSink();

	private LazyXMLSink() {
		// DO NOT instantiate
	}
	
	@Override
	public Object clone() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeObject(ComplexDataObject obj) throws IOException {
		throw new UnsupportedOperationException();
	}
}
