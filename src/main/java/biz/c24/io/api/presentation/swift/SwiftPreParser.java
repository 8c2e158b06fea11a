package biz.c24.io.api.presentation.swift;

import biz.c24.io.api.LogEntry;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.RewindableInputStream;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.swift.SwiftMessage;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.presentation.SwiftSource;
import biz.c24.io.api.presentation.TextualSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Pre-parser actually inspects the data in the input stream and determines
 * what SWIFT message is present.
 * 
 * <p>
 * In order to parse a message an {@link java.io.InputStream} or
 * {@link java.io.Reader} must be provided.
 * 
 * @see biz.c24.io.api.data.Element
 * @see biz.c24.io.api.data.ComplexDataObject
 * @see biz.c24.io.api.presentation
 */
public class SwiftPreParser extends Source {
	private static final Logger LOG = Utils.DEFAULT_LOG;
	private static final Pattern SWIFT_YEAR_PATTERN=Pattern.compile("\\d{4}");
	
	private SwiftSource wrappedSource;
	private TextualSource oldWrappedSource;
	private String basePackageName;
	private ClassLoader classLoader;
	
	/**
	 * Create a new SwiftPreParser using default settings 
	 * 
	 *
	 */
	public SwiftPreParser(){
		super();
		init();
	}

	
	/**
	 * Create a new SwiftPreParser by cloning an existing instance 
	 * 
	 * @param clone - The SwiftPreParser to clone
	 *
	 */
	public SwiftPreParser(SwiftPreParser clone){
		wrappedSource= (SwiftSource) clone.wrappedSource.clone();
		oldWrappedSource= (TextualSource) clone.oldWrappedSource.clone();
		basePackageName=clone.basePackageName;
		classLoader=clone.classLoader;
	}
	
	/**
	 * Create a new SwiftPreParser reading from the given {@link java.io.Reader} source
	 * 
	 * @param reader The reader containing the raw SWIFT document.
	 *
	 */
	public SwiftPreParser(Reader reader) {
		super(reader);
		init();
	}
	
	/**
	 * Create a new SwiftPreParser reading from the given {@link java.io.InputStream} source
	 * 
	 * @param stream The stream containing the raw SWIFT document.
	 *
	 */
	public SwiftPreParser(InputStream stream) {
		super(stream);
		init();
	}

	private void init(){
		wrappedSource = new SwiftSource();
		oldWrappedSource = new TextualSource();
	}
	
	/**
	 * The package name under which we will invoke SWIFT classes
	 * 
	 * @return The SWIFT package under which we will search for classes. If this
	 *         is null or the empty String the SwiftPreParser will search the
	 *         year packages (For example biz.c24.io.swift2009).
	 */
	public String getBasePackageName() {
		return basePackageName;
	}

	/**
	 * Set the SWIFT package name under which we will invoke SWIFT classes
	 * 
	 * @param basePackageName
	 *            The SWIFT package under which we will search for classes. If
	 *            this is null or the empty String the SwiftPreParser will search
	 *            the year packages (For example biz.c24.io.swift2009).
	 */
	public void setBasePackageName(String basePackageName) {
		if(basePackageName != null && basePackageName.length() == 0)
			basePackageName = null;
		this.basePackageName = basePackageName;
	}
	
	/**
	 * @return The class loader used to load message classes, or null for the default.
	 */
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * @param classLoader The class loader used to load message classes, or null for the default.
	 */
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setReader(Reader reader) {
		super.setReader(reader);
		super.setInputStream(new RewindableInputStream(
				new InputStream() {
					@Override
					public int read() throws IOException {
						return reader.read();
					}
				}
				));
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setInputStream(InputStream stream, URI systemId) {
		super.setInputStream(new RewindableInputStream(stream), systemId);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ComplexDataObject readObject(Element elementDecl) throws IOException{
		return readObject(elementDecl == null ? null : (ComplexDataObject) elementDecl.createObject(), elementDecl);
	}
	
	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException if the object passed in neither matches the message
	 * nor contains an element for it; {@link #readObject()} or {@link #readObject(Element)}
	 * should be used instead.
	 */
	@Override
	public void readObject(ComplexDataObject objectToParseInto) throws IOException {
		ComplexDataObject newObject=readObject(objectToParseInto,  objectToParseInto == null ? null : objectToParseInto.getDefiningElementDecl());
		//Checking that object was parsed into
		if (objectToParseInto != newObject){
			throw new UnsupportedOperationException("Message not found in input object, readObject(Element) should be called instead");
		}
	}

	/**
	 * Reads the next message, determining its type from the data.
	 */
	public ComplexDataObject readObject() throws IOException{
		return readObject((ComplexDataObject)null,(Element)null);
	}

	/**
	 * Reads the next message and wraps it in a {@link SwiftMessage}.
	 */
	public SwiftMessage readSwiftMessage() throws IOException {
		return new SwiftMessage(readObject());
	}


	/**
	 * Get the textual source which wraps this object.
	 * 
	 * @return The wrapped {@link TextualSource}
	 */
	public TextualSource getWrappedSource() {
		return oldWrappedSource;
	}


	/**
	 * Get the swift source which wraps this object.
	 * 
	 * @return The wrapped {@link SwiftSource}
	 */
	public SwiftSource getWrappedSwiftSource() {
		return wrappedSource;
	}

	private ComplexDataObject readObject(ComplexDataObject objectToParseInto, Element elementDecl) throws IOException {
		checkInit();
		// Rebinds the SwiftSource only when the stream changed, so repeated reads from one stream
		// keep its position in the wrapped source.
		if(getInputStream() != wrappedSource.getInputStream()){
			wrappedSource.setEncoding(getEncoding());
			wrappedSource.setInputStream(getInputStream());
		}
		InputStream is = wrappedSource.getMarkableInputStream();
		// Marks before reading the first line so the reset below rewinds to the start of the
		// message for the real parse.
		is.mark(0);
		String encoding = getEncoding() != null ? getEncoding() : "UTF-8";
		
		// Only this first line is inspected, so every header marker tested below must sit on the
		// same line as block 1.
		String s= new BufferedReader(new InputStreamReader(is,encoding)).readLine();
		// End of input yields null rather than an exception.
		if (s==null)
			return null;
		
		//Rewinding
		is.reset();
		
		// Anything before "{1:", even whitespace, fails the check below.
		int block1Position = s.indexOf("{1:");
		// Block 1 must start the message
	

		if (block1Position != 0) {
			throw new ParserException(ValidationResultEnum.FAILED_SYNTAX_NOT_FOUND,  elementDecl == null ? "Unknown SWIFT message" : elementDecl.getName(), "Can not locate start of block 1 '{1:' in data");
		}
		
		// Determine the message type
		String name = null;
		String nameWithDirection = null;
                boolean mt574IRSLST = false;
                boolean mt574W8BENO = false;
                boolean mt102Or103STP = false;
                boolean mt202Or205COV = false;
                boolean mt103Remit = false;
		// Use Application ID (A or F) to determine if it is an ACK or NAK
		String appID = s.substring(3, 4);      
		// Service ID
		int serviceID = Integer.parseInt(s.substring(4, 6));    
		switch (serviceID) {
		case 1:
		    // Block 2 starts '{2:'
		    int block2Position = s.indexOf("{2:");
		    // Without block 2 the I/O flag and message type can't be read.
		    if (block2Position == -1) {
			throw new ParserException(ValidationResultEnum.FAILED_SYNTAX_NOT_FOUND,  elementDecl == null ? "Unknown SWIFT message" : elementDecl.getName(), "Can not locate start of block 2 '{2:' in data");
		    }
		    // I or O identifier - used to determine if this is an
		    // Input or Output block; the direction suffix is reversed below
		    String io = s.substring(block2Position + 3, block2Position + 4);
		    // The three digits after the I/O flag, so "{2:O103..." gives mt "103".
		    String mt = s.substring(block2Position + 4, block2Position + 7);
		    // 102, 103 messages might be a special Straight Through Payments message (STP)
		    // if block 3 contains {119:STP}
		    if (mt.equals("102") || mt.equals("103")) {
			// Field 119 may be STP or REMIT
			if (s.indexOf("{119:STP}") != -1) {
				mt102Or103STP=true;
			}
			// Remittance variant
			else if (s.indexOf("{119:REMIT}") != -1) {
				mt103Remit = true;
			}
		    }
		    // 202, 205 messages might be a special cover payment message (COV)
		    // if block 3 contains {119:COV}
		    if ((mt.equals("202") || mt.equals("205")) && s.indexOf("{119:COV}") != -1) {
			mt202Or205COV=true;
		    }
		    // 574 messages must be IRS or W8BEN in block 3 {119:IRSLST} or {119:W8BENO}
		    if (mt.equals("574")) 
		    {   
                    // A 574 with neither variant is rejected here rather than falling back to
                    // plain MT574.
                    if (s.indexOf("{119:IRSLST}") != -1)
                        mt574IRSLST=true;
                    else if (s.indexOf("{119:W8BENO}") != -1)
                        mt574W8BENO=true;
                    else
                        throw new ParserException(ValidationResultEnum.FAILED_CHOICE_ELEMENT_NOT_FOUND, elementDecl == null ? "Unknown SWIFT message" : elementDecl.getName(), "MT574 found but no valid field 119 in user header (block 3) found - expecting IRSLST or W8BENO");
		    }
		    // Common group messages (x9x) map to n9x, except 499 and 799
		    if (mt.charAt(1)=='9' && !mt.equals("499") && !mt.equals("799") )  {
			char[] m_type = mt.toCharArray();
			m_type[0] = 'n';
			mt = new String(m_type);
		    }
		    name="MT"+mt;
		    
		    // Variant suffixes for the STP, COV, IRS, W8 and REMIT messages
		    if (mt102Or103STP)
		    	name+="PLUS";
		    else if (mt202Or205COV)
				name+="COV";
		    else if (mt574IRSLST)
				name+="IRS";
		    else if (mt574W8BENO)
				name+="W8";
		    else if (mt103Remit)
		    	name+="REMIT";
		    // The direction suffix is the reverse of the I / O identifier
		    if(!mt.startsWith("0"))// No direction for MT0xx
		    {
    		    // The suffix is reversed: an input ("I") block gives name + "o", an output block
    		    // gives name + "i".
    		    if (io.equals("I"))
    		    	nameWithDirection=name+"o";
    		    else if (io.equals("O"))
    		    	nameWithDirection=name+"i";
		    }
		    break;
		case 2: // Login messages
		    name =  "LoginRequestMessage";
		    break;
		case 22: // Login messages
		    name= "LoginPositiveACK";
		    break;
		case 42: // Login messages
		    name= "LoginNAK";
		    break;
		case 21: // ACK / NAK of message send
		    // Any other application ID leaves name null and fails below.
		    if (appID.equals("A")) {
			// GPA message
			name= "GPAMessageACKOrNAK";
		    }
		    else if (appID.equals("F")) {
			// FIN message
			name= "FINMessageACKOrNAK";
		    }
		    break;
		case 3: // Select commands
		    name= "SelectCommand";
		    break;
		case 23: // Select messages
		    name= "SelectRequestACK";
		    break;
		case 43: // Select messages
		    name= "SelectNAK";
		    break;
		case 5: // Quit messages
		    name= "QuitCommand";
		    break;
		case 25: // Quit messages
		    name= "QuitACK";
		    break;
		case 6: // LogOut messages
		    name= "LogoutCommand";
		    break;
		case 26: // LogOut messages
		    name= "LogoutACK";
		    break;
		case 13: // Recovery messages
		    name= "SystemAbortAPConfirmation";
		    break;
		case 33: // Recovery messages
		    name= "UserAbortAPRequest";
		    break;
		case 12: // Recovery messages
		    name= "SystemRemoveAPRequest";
		    break;
		case 35: // Recovery messages
		    name= "UserRequestToAbortLT";
		    break;
		case 15: // Recovery messages
		    name= "SystemConfirmOfUserLTAbort";
		    break;
		case 14: // Recovery messages
		    name= "SystemRequestToRemoveLT";
		    break;
		}
		
		// Reached for unknown service IDs and for service 21 with an application ID other than A
		// or F.
		if(name==null) {
		    throw new ParserException(ValidationResultEnum.FAILED_CHOICE_ELEMENT_NOT_FOUND,  elementDecl == null ? "Unknown SWIFT message" : elementDecl.getName(), 
			    "Unrecognised Application ID and / or Service ID '" + s.substring(3, 5));
		}
		
		
		boolean found = false;
            //If the object has been specified check to see if it is of the correct type.
            if(objectToParseInto != null){
                // The variant class name depends on the object's class, which holds the year
                // package, so the PLUS/STP mapping runs before comparing names.
                if(mt102Or103STP)//Need to see if it should be STP or PLUS
                {
                	name=plusOrStpMapping(name, objectToParseInto.getClass().toString());
                	nameWithDirection=plusOrStpMapping(nameWithDirection, objectToParseInto.getClass().toString());
                }
                if (objectToParseInto.getName().equals(name) || (nameWithDirection !=null && objectToParseInto.getName().equals(nameWithDirection))) {
                	if (objectToParseInto.getLog().isEnabledFor(Level.DEBUG)) {
            			objectToParseInto.getLog().debug(new LogEntry("Object supplied to SwiftPreParser matches message type " + name, objectToParseInto));
            		}
                	//If the object is of the correct type then simply disect it properly;
                    wrappedSource.readObject(objectToParseInto);
                    found = true;
                }else{
                	//Otherwise search the object for an element which represents the swift message
                    int elementDeclCount=objectToParseInto.getElementDeclCount();
                    for(int i=0;i<elementDeclCount && !found; i++){
                        Element e=objectToParseInto.getElementDecl(i);
                        // Element names match case-insensitively, unlike the object-name check
                        // above; the variant checks below skip elements of the wrong variant.
                        if(e.getName().equalsIgnoreCase(name) || (nameWithDirection != null && e.getName().equalsIgnoreCase(nameWithDirection))){
                        	if (name.equals("MT102") && mt102Or103STP)
                        	{
                        		if(e.getName().indexOf("PLUS") == -1)
                        			continue;
                        	}
                        	else if (name.equals("MT103") && mt102Or103STP)
                        	{
                        		if(e.getName().indexOf("PLUS") == -1)
                        			continue;
                        	}
                        	else if (name.equals("MT202") && mt202Or205COV)
                        	{
                        		if(e.getName().indexOf("COV") == -1)
                        			continue;
                        	}
                        	else if (name.equals("MT205") && mt202Or205COV)
                        	{
                        		if(e.getName().indexOf("COV") == -1)
                        			continue;
                        	}
                        	else if (name.equals("MT574") && mt574IRSLST)
                        	{
                        		if(e.getName().indexOf("W8") != -1)
                        			continue;
                        	}
                        	else if (name.equals("MT574") && mt574W8BENO)
                        	{
                        		if(e.getName().indexOf("W8") == -1)
                        			continue;
                        	}
                        	if (objectToParseInto.getLog().isEnabledFor(Level.DEBUG)) {
                			objectToParseInto.getLog().debug(new LogEntry("Object supplied to SwiftPreParser contains an element which matches message type " + name, objectToParseInto));
                		}
                        	// The message is parsed as a child element and added to the supplied
                        	// object, which is then returned.
                        	objectToParseInto.addElement(e.getName(), wrappedSource.readObject(e));
                        	found = true;
                        }
                    }
                }
            }
            
            Throwable cause = null;
            if(!found){
            	if(objectToParseInto != null){
            		//Needed to find element to populate backing object and none found.
            		return null;
            	}
            	//Otherwise just continue
            	
		//Cycle through Element packages from most current backwards


		SwiftPackageIterator packageIterator = new SwiftPackageIterator();
		// With a base package set, the loop runs once and the iterator is never advanced.
		while (!found && packageIterator.hasNext()) {
			try {
				String tempName = name;
				String tempName2 = nameWithDirection;
				// Base package - if set
				String packageTest = basePackageName;
				// The iterator supplies the year package only when no base package is set.
				if (packageTest == null) {
					// Look in this year package
					packageTest = (String) packageIterator.next();
				} else if (!packageTest.endsWith(".")) {
					packageTest = packageTest + ".";
				}
				// The PLUS/STP mapping is rechecked per package, as the year in each package name
				// decides it.
				if (mt102Or103STP) {
					tempName = plusOrStpMapping(tempName, packageTest);
					tempName2 = plusOrStpMapping(tempName2, packageTest);
				}
				// 2002, 2003 and 2005 packages split messages into group subpackages
				boolean keepSwift2002Happy = (packageTest.indexOf(
						"swift2005") != -1
						|| packageTest.indexOf("swift2003") != -1
						|| packageTest.indexOf("swift2002") != -1);
				// Append the MT group name
				if (keepSwift2002Happy) {
					if (name.startsWith("MT1"))
						packageTest += "mt1nn.";
					else if (name.startsWith("MT2"))
						packageTest += "mt2nn.";
					else if (name.startsWith("MT3"))
						packageTest += "mt3nn.";
					else if (name.startsWith("MT4"))
						packageTest += "mt4nn.";
					else if (name.startsWith("MT5"))
						packageTest += "mt5nn.";
					else if (name.startsWith("MT6"))
						packageTest += "mt6nn.";
					else if (name.startsWith("MT7"))
						packageTest += "mt7nn.";
					else if (name.startsWith("MT8"))
						packageTest += "mt8nn.";
					else if (name.startsWith("MT9"))
						packageTest += "mt9nn.";
					else if (name.startsWith("MTn"))
						packageTest += "mtnnn.";
					else
						packageTest += "datadictionary.";
				}

				// Try and load the message element from the
				// package under test
				//
				// Fallback to alternative name, with trailing i or o
				Class c = null;
				// The directionless name is tried first; on ClassNotFoundException the "i"/"o"
				// name is tried, and if that is missing too the package is skipped.
				try {
					if (getClassLoader() != null)
						c = Class.forName(packageTest + tempName + "Element",
								true, getClassLoader());
					else
						c = Class.forName(packageTest + tempName + "Element");
				} catch (ClassNotFoundException cnfe) {
					// A null tempName2 makes the class name end in "nullElement", which just fails
					// to load.
					if (getClassLoader() != null)
						c = Class.forName(packageTest + tempName2 + "Element",
								true, getClassLoader());
					else
						c = Class.forName(packageTest + tempName2 + "Element");
				}
				// First attempt to process the message
				Method m = c.getMethod("getInstance", null);
				// A static getInstance() with no arguments is expected on the element class.
				elementDecl = (Element) m.invoke(null, null);
				// Set before parsing, so a read failure propagates as IOException rather than
				// going on to older packages.
				found = true;
				objectToParseInto = wrappedSource.readObject(elementDecl);
			} catch (IOException ioe) {
				// I/O errors end the search at once rather than trying an older package.
				throw ioe; // And we should stop
			} catch (ClassNotFoundException e) {
				// Can't find it in this package
			} catch (IllegalAccessException e) {
				// The last reflection failure becomes the cause of the final ParserException.
				cause = e;
				// Here objectToParseInto is still the null from entry, so the class-wide log
				// is used.
				if (LOG.isEnabledFor(Level.ERROR)) {
					LOG.error("Exception getting Element", e);
				}
			} catch (NoSuchMethodException e) {
				cause = e;
				if (LOG.isEnabledFor(Level.ERROR)) {
					LOG.error("Exception getting Element", e);
				}
			} catch (InvocationTargetException e) {
				cause = e;
				if (LOG.isEnabledFor(Level.ERROR)) {
					LOG.error("Exception getting Element", e);
				}
			}
			// A base package gets one attempt only.
			if (basePackageName != null)
				break;// Try and get the right one from the package set by the
						// user
		}
		}
		
		if (!found) {
			// A failed search always throws, with any reflection cause attached.
			ParserException ex  = new ParserException(ValidationResultEnum.FAILED_CHOICE_ELEMENT_NOT_FOUND, elementDecl == null ? name : elementDecl.getName(), "Can not find a valid class for SWIFT message '" + name + "'");
			if (cause != null){
				ex.initCause(cause);
			}
			throw ex;
		}
		return objectToParseInto;
	}
	
	/**
	 * If the year is after 2013 remap MTxxxPLUS to MTxxx<b>STP</b>
	 * 
	 * @param originalClassName
	 * @param basePackageName
	 * @return originalClassName or a more modern equivalent.
	 */
	private String plusOrStpMapping(String originalClassName, String basePackageName) {
		// Null names such as an absent nameWithDirection pass through unchanged.
		String mappedName = originalClassName;
		if (null != mappedName) {
			// The first four digits in the package name count as its year, so
			// "biz.c24.io.swift2014." maps MT103PLUS to MT103STP and 2013 keeps PLUS.
			Matcher matcher = SWIFT_YEAR_PATTERN.matcher(basePackageName);
			if (matcher.find()) {
				int year = Integer.parseInt(matcher.group(0));
				if (year > 2013) {
					// Post 2013 remap MTxxxPLUS to MTxxxSTP
					mappedName = originalClassName.replace("PLUS", "STP");
				}
			}
		}
		return mappedName;
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
    public Object clone() {
    	// Copies the wrapped sources, base package and class loader; the stream set through the
    	// Source constructors is not passed on.
    	return new SwiftPreParser(this);
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public boolean ready() {
        try {
            // available() counts bytes readable without blocking, so 0 can show up before end of
            // stream.
            return 0 < getInputStream().available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
