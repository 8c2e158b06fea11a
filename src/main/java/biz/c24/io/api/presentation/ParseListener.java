package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.Element;

/**
 * A listener interface that allows monitoring of the progress of a stream of
 * data being parsed instances of a {@link Element} in a Batch.
 */
public interface ParseListener {

	/**
	 * Signals the start of a new batch
	 * 
	 * @param el
	 *            The Element being parsed
	 * @throws ParserException
	 */
	public void onStartBatch(final Element el) throws ParserException;

	/**
	 * Signals the end of a new batch
	 * 
	 * @param el
	 *            The Element being parsed
	 * @throws ParserException
	 */
	public void onEndBatch(final Element el) throws ParserException;

	/**
	 * Signals that an object has been parsed into a batch
	 * 
	 * @param obj
	 * @throws ParserException
	 */
	public Object onBatchEntryParsed(final Object obj) throws ParserException;

	/**
	 * Signals that an object has failed to parse from the batch
	 * 
	 * @param obj
	 * @param e
	 * @throws ParserException
	 */
	public void onBatchEntryFailed(final Object obj, final ParserException e)
			throws ParserException;

	/**
	 * Generates a name for the object
	 * 
	 * @param sourceName
	 */
	public String generateFailedName(String sourceName);

	/**
	 * Checks to see if more batches of this element can be parsed
	 * 
	 * @param el
	 */
	public boolean isAdditionalBatch(Element el);

}
