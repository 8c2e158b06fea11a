package biz.c24.io.api.data;

import biz.c24.io.api.FactoryException;
import biz.c24.io.api.LogEntry;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.presentation.Source;

import org.apache.log4j.Level;

/**
 * Code utility providing support for {@link Enumeration}s which get their sub enumerations from an external source.
 *
 */
public abstract class SourcedEnumeration implements Enumeration {

	private String rootClassName;
	private Source source;
	private XPathStatement xpath;
	private boolean trim;
	private ClassLoader classLoader;
	/**
	 * Set when creation throws. While it is set, validate no longer tries to initialize on its
	 * own.
	 */
	private boolean delgateFailed;
	
	/**
	 * Null until createEnumeration succeeds. While it is null, every accessor gives an empty
	 * answer: null, -1 or 0.
	 */
	Enumeration delegate;
	
	public SourcedEnumeration(String rootClassName, Source source, XPathStatement xpath, boolean trim, ClassLoader classLoader) {
		super();
		this.rootClassName = rootClassName;
		this.source = source;
		this.xpath = xpath;
		this.trim = trim;
		this.classLoader = classLoader;
	}

	/**
	 * Checks whether the delegate Enumeration has been created
	 * @return True when the enumeration is populated, false otherwize
	 */
	public boolean isInitialized() {
		return delegate != null;
	}
	
	/**
	 * Checks if the initialization has failed
	 * @return True if initialization failed, false otherwize
	 */
	public boolean isErrored() {
		return delgateFailed;
	}
	
	/**
	 * Lazy initialization delegate Enumeration 
	 * @throws FactoryException If delegate can't be initialized 
	 */
	public void init() throws FactoryException {
		// Creation is only attempted while the delegate is null. After a failure it stays null, so
		// a manual call here retries and clears the failure flag if it succeeds.
		if (delegate == null) {
			try {
				delegate = createEnumeration();
				delgateFailed = false;
			}
			catch (FactoryException e) {
				delgateFailed = true; 
				throw e;
			}
			catch (RuntimeException e) {
				delgateFailed = true; 
				throw e;
			}
		}
	}
	
	/**
	 * Creates the delegate enumeration from the external source
	 * @return The delegate enumeration
	 * @throws FactoryException
	 */
	abstract Enumeration createEnumeration() throws FactoryException;

	/**
	 * Validates object against the enumeration
	 * 
	 * @see biz.c24.io.api.data.Validator#validate(java.lang.Object,
	 * 		biz.c24.io.api.data.DataComponent,
	 * 		biz.c24.io.api.data.ComplexDataObject, biz.c24.io.api.data.ValidationManager)
	 */
	public boolean validate(Object object, DataComponent dc,
			ComplexDataObject context, ValidationManager vm)
			throws ValidationException {
		if (vm.getLog().isEnabledFor(Level.DEBUG)) {
			vm.getLog().debug(getName() + ": Evaluating sourced enumeration");
		}
		try {
			// Initialization is tried here only once. After a failure, every validation fails
			// until init is called explicitly.
			if (delegate == null && !delgateFailed) {
				if (vm.getLog().isEnabledFor(Level.DEBUG)) {
					vm.getLog().debug(getName() + ": Initializing...");
				}
				init();
				if (vm.getLog().isEnabledFor(Level.DEBUG)) {
					vm.getLog().debug(getName() + ": Initialization complete");
				}
			}
		
			if (delegate != null) {
				if (vm.getLog().isEnabledFor(Level.DEBUG)) {
					vm.getLog().debug(getName() + ": Delegating to sourced enumeration");
				}
				return delegate.validate(object, dc, context, vm);
			}
			else {
				if (vm.getLog().isEnabledFor(Level.ERROR)) {
					vm.getLog().info(new LogEntry(getName() + ": Initialization of sourced enumeration incomplete, enumeration must be re-initialized manually", context));
				}
				// An uninitialized enumeration fails the value with a FAILED event instead of
				// throwing.
				vm.fireValidationEvent(new ValidationEvent(object, dc, context, ValidationResultEnum.FAILED, new EventMessage().with(getName()).with(": Initialization of sourced enumeration incomplete, enumeration must be re-initialized manually")));
				return false;
			}
		}
		catch (FactoryException e) {
			// A FactoryException from initialization becomes a FAILED event carrying the
			// exception. A RuntimeException propagates to the caller.
			if (vm.getLog().isEnabledFor(Level.WARN)) {
				vm.getLog().info(new LogEntry(getName() + ": Initialization failed", context));
			}
			vm.fireValidationEvent(new ValidationEvent(object, dc, context, ValidationResultEnum.FAILED, e));
			return false;
		}
	}

	/**
	 * @return the rootClassName
	 */
	public String getRootClassName() {
		return rootClassName;
	}

	/**
	 * @return the classLoader
	 */
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * @return the source
	 */
	public Source getSource() {
		return source;
	}

	/**
	 * @return the trim
	 */
	public boolean isTrim() {
		return trim;
	}

	/**
	 * @return the xPath
	 */
	public XPathStatement getXPath() {
		return xpath;
	}

	public Annotation getAnnotation() {
		if (delegate != null) {
			return delegate.getAnnotation();
		}
		return null;
	}

	public int getIndex(String value) {
		if (delegate != null) {
			return delegate.getIndex(value);
		}
		return -1;
	}

	public int getCount() {
		if (delegate != null) {
			return delegate.getCount();
		}
		else {
			return 0;
		}
	}

	public String getValue(int i) {
		if (delegate != null) {
			return delegate.getValue(i);
		}
		else {
			return null;
		}
	}

	public String getName(int n) {
		if (delegate != null) {
			return delegate.getName(n);
		}
		else {
			return null;
		}
	}

	public Annotation getAnnotation(int n) {
		if (delegate != null) {
			return delegate.getAnnotation(n);
		}
		else {
			return null;
		}
	}

	public String getName() {
		return "Enumeration";
	}
	
	public String toString() {
		if (delegate == null) {
			return "(not initialized)";
		}
		else {
			return delegate.toString();
		}
	}

}
