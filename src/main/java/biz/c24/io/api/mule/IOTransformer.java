package biz.c24.io.api.mule;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.transform.Transform;

import org.mule.config.i18n.Message;
import org.mule.transformers.AbstractTransformer;
import org.mule.umo.lifecycle.InitialisationException;
import org.mule.umo.transformer.TransformerException;

/**
 * Executes an Integration Objects Transform component
 */
public class IOTransformer extends AbstractTransformer {

	// The class of the io transform to use
	private String transformClassname;

	// The transform to execute
	private Transform transform;

	/**
	 * Constructor sets up the source and return types for this transformer.
	 */
	public IOTransformer() {
		super();
		// Only ComplexDataObject sources are accepted, and the result is also a ComplexDataObject.
		registerSourceType(ComplexDataObject.class);
		setReturnClass(ComplexDataObject.class);
	}

	/**
	 * Takes the transform class specified and creates an instance.
	 */
	@Override
	public void initialise() throws InitialisationException {
		// Without a transform class name there is nothing to instantiate, so initialisation fails.
		if (transformClassname == null) {
			throw new InitialisationException(
					new Message(45, "transformClassname"), this);
		}
		try {
			transform = (Transform) (Class.forName(transformClassname)
					.newInstance());
		} catch (Exception e) {
			throw new InitialisationException(e, this);
		}

	}

	/**
	 * Executes the transform on the source c24io object and return the result,
	 * which must be a c24io object
	 */
	public Object doTransform(Object src) throws TransformerException {
		return doTransform(src, null);
	}

	/**
	 * Executes the transform on the source c24io object and returns the result,
	 * which must be a c24io object
	 */
	@Override
	public Object doTransform(Object src, String encoding)
			throws TransformerException {
		try {
			// The Transform API works on arrays of arrays, so the single input becomes
			// inArr[0][0].
			ComplexDataObject obj = (ComplexDataObject) src;
			// Make it an array of an array
			ComplexDataObject[][] inArr = new ComplexDataObject[][] { { obj } };

			// Run transform
			obj = null;
			// obj was cleared first, so when the output is empty null is returned and the input is
			// not passed through.
			final ComplexDataObject[][] outArr = transform.transform(inArr);

			// Only the first object of the first output array is returned; every other output is
			// dropped.
			if ((outArr.length > 0) && (outArr[0].length > 0)) {
				obj = outArr[0][0];
			}

			return obj;
		} catch (Exception e) {
			throw new TransformerException(this, e);
		}
	}

	public String getTransformClassname() {
		return transformClassname;
	}

	public void setTransformClassname(String transformClassname) {
		this.transformClassname = transformClassname;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		final IOTransformer x = (IOTransformer) super.clone();
		try {
			// A clone that already has a transform is returned as it is; otherwise it is
			// initialised.
			if ((x.transform != null) && (x.transform != null)) {
				return x;
			}
			x.initialise();
			return x;
		} catch (Exception e) {
			throw new CloneNotSupportedException(e.getMessage());
		}
	}
}
