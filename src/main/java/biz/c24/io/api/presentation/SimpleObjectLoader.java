package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.SimpleDataType;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

/**
 * Loads SimpleDataObjects
 */
class SimpleObjectLoader extends ChainedLoader {

	/** Flag to determine whether to set optional, default values on fields */
	private boolean populateOptionalDefaultValues;

	/**
	 * The counterpart of populateOptionalDefaultValues for fixed values. Both flags are passed to
	 * resolveDefault on every receive call.
	 */
	private boolean populateOptionalFixedValues;
	
	/**
	 * Constructs the simple object loader
	 * 
	 */
	SimpleObjectLoader(boolean populateOptionalDefaultValues, boolean populateOptionalFixedValues) {
		this.populateOptionalDefaultValues = populateOptionalDefaultValues;
		this.populateOptionalFixedValues = populateOptionalFixedValues;
	}

	/**
	 * Override the startElement method to check if the element expects a simple
	 * data object
	 */
	public void onStartElement(TagName name) throws SAXException {
		DefaultContext context = DefaultContext.getContext();
		Element e = context.getExpectedType();
		// If we are expecting a simple object
		if(LoaderUtils.isSimpleObject(e)) {
			// Debug
			if(context.getLog().isEnabledFor(Level.DEBUG)) {
				debug("Found simple object '" + name + "'");
			}
			// Update the loader
			context.setLoader(this);
		}
		else {
			// Elements that are not simple are handed down the chain unchanged.
			super.onStartElement(name);
		}
	}

	/**
	 * Receives the data for the simple object
	 */
	public void receive(TagName name, Object data) throws SAXException {
		DefaultContext context = DefaultContext.getContext();
		TagName sname = context.getName();
		Element e = context.getExpectedType();
		// The default is resolved before the data is examined, so it can stand in for both null
		// and empty content. The default itself may be null.
		String def = resolveDefault(e, populateOptionalDefaultValues,
				populateOptionalFixedValues);
		// If there is no data
		if(null == data) {
			// Debug
			if(context.getLog().isEnabledFor(Level.DEBUG)) {
				debug(sname + ": Using default value since '" + name + "' was empty");
			}
			// Use default as data
			data = def;
		}
		// Null data with a null default does not enter this branch. It is reported by the else
		// branch as unexpected data 'null'.
		if(data instanceof String) {
			String sData = (String) data;
			// If the default is not null and the data is empty
			if(null != def && !Utils.isNotEmptyContent(sData)) {
				// Debug
				if(context.getLog().isEnabledFor(Level.DEBUG)) {
					debug(sname + ": Using default value since '" + name + "' was empty");
				}
				// Use the default
				sData = def;
			}
			try {
				// Parse the element [with(out) any default data] as XML
				Object instance = LoaderUtils.parseObjectAsXML((SimpleDataType) e.getType(), sData);
				context.setTarget(new SimpleDataObject(e, instance));
				// Debug
				if(context.getLog().isEnabledFor(Level.DEBUG)) {
					debug(sname + ": Setting content of '" + sname + "' to '" + Utils.escape(sData) + "'");
				}
			} catch(Throwable t) {
				// A parse failure is reported but does not end loading. The raw string is still
				// stored as the target, so the element keeps its content.
				onError(new ParserException(t, sname.getName()));

				// Still set the unparsed data
				context.setTarget(new SimpleDataObject(e, sData));
			}
		}
		else {
			// Data that is not a string is reported, then stored as it is, without parsing.
			onError("Unexpected data '" + Utils.escape(null != data ? data.toString() : "null") + "' on '" + sname + "'");
			context.setTarget(new SimpleDataObject(e, data));
		}
	}

	/**
	 * Override the endElement method to check if the element was a simple data
	 * object
	 */
	public void onEndElement(TagName name) throws SAXException {
		DefaultContext context = DefaultContext.getContext();
		Element e = context.getExpectedType();
		// This mirrors onStartElement: the simple-object test must match there and here, so that
		// start and end go to the same loader.
		if(LoaderUtils.isSimpleObject(e)) {
			// Debug
			if(context.getLog().isEnabledFor(Level.DEBUG)) {
				debug("Closed simple object '" + name + "'");
			}
		}
		else {
			super.onEndElement(name);
		}
	}
}
