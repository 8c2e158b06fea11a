package biz.c24.io.api.mule;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.presentation.Sink;

import java.io.StringWriter;

import org.mule.config.i18n.Message;
import org.mule.transformers.AbstractTransformer;
import org.mule.umo.lifecycle.InitialisationException;
import org.mule.umo.transformer.TransformerException;

/**
 * Transforms an Integration Objects ComplexDataObject to a String, using the
 * specified sinkClassname and elementClassname
 */
public class IOComplexDataObjectToString extends AbstractTransformer {

	// The class name of the sink to use
	private String sinkClassname;

	// The class name of the element to use
	private String elementClassname;

	// The sink instance to use.
	private Sink sink;

	// The element instance to use.
	private Element element;

	/**
	 * Constructor sets up the source and return types for this transform.
	 */
	public IOComplexDataObjectToString() {
		super();
		// Only ComplexDataObject sources are accepted, and the result is always a String.
		registerSourceType(ComplexDataObject.class);
		setReturnClass(String.class);
	}

	/**
	 * Takes the class names given in the config file and instantiates the
	 * appropriate objects.
	 */
	@Override
	public void initialise() throws InitialisationException {
		// A sink class name is required, while the element class name is optional.
		if (sinkClassname == null) {
			throw new InitialisationException(
					new Message(45, "sinkClassname"), this);
		}
		try {
			// The sink is created once here and shared by every transform call on this instance.
			sink = (Sink) (Class.forName(sinkClassname).newInstance());

			// With no element class configured, element stays null and each object keeps its own
			// defining element.
			if (elementClassname != null) {
				element = (Element) (Class.forName(elementClassname)
						.newInstance());
			}

		} catch (Exception e) {
			throw new InitialisationException(e, this);
		}

	}

	/**
	 * Transform the ComplexDataObject to a String
	 */
	public Object doTransform(Object src) throws TransformerException {
		return doTransform(src, null);
	}

	/**
	 * Transform the ComplexDataObject to a String
	 */
	@Override
	public Object doTransform(Object src, String encoding)
			throws TransformerException {
		Element oldElement = null;
		try {
			ComplexDataObject obj = (ComplexDataObject) src;
			// The current defining element is kept so the finally block can put it back once the
			// object has been written.
			oldElement = obj.getDefiningElementDecl();

			// The configured element replaces the defining element only while the sink writes this
			// object.
			if (element != null) {
				obj.setDefiningElementDecl(element);
			}

			final StringWriter w = new StringWriter();
			// A new StringWriter is attached on every call, so nothing written for an earlier
			// object carries over.
			sink.setWriter(w);
			sink.writeObject(obj);
			return (w.toString());
		} catch (Exception e) {
			throw new TransformerException(this, e);
		} finally {
			// The defining element is restored even when writing fails; if the original was null,
			// the configured element stays set.
			if ((oldElement != null) && (src instanceof ComplexDataObject)) {
				((ComplexDataObject) src).setDefiningElementDecl(oldElement);
			}
		}
	}

	public String getSinkClassname() {
		return sinkClassname;
	}

	public void setSinkClassname(String sinkClassname) {
		this.sinkClassname = sinkClassname;
	}

	public String getElementClassname() {
		return elementClassname;
	}

	public void setElementClassname(String elementClassname) {
		this.elementClassname = elementClassname;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		final IOComplexDataObjectToString x = (IOComplexDataObjectToString) super
				.clone();

		try {
			// A clone with no sink yet is initialised, so it is ready for use; otherwise it keeps
			// the fields copied by super.clone().
			if (x.sink == null) {
				x.initialise();
			}
			return x;
		} catch (Exception e) {
			// Any failure during initialisation is reported as CloneNotSupportedException,
			// carrying only the message.
			throw new CloneNotSupportedException(e.getMessage());
		}
	}

}
