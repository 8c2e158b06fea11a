package biz.c24;

import biz.c24.io.api.Utils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 *
 * A version number of the form release.major.minor, optionally with beta, snapshot,
 * release candidate and branch parts.
 * <br/>
 * This object implements the <code>java.lang.Comparable</code> interface, for ease of 
 * comparison between different versions. Methods also exist for obtaining the various component
 * of the full version number.
 *
 */
public class VersionNumber implements Comparable, C24Cloneable, Serializable {

	/**
	 * Accepts forms such as 4.1.2, 4.1.2b03_x, 4.1.2-SNAPSHOT and 4.1.2-RC1. A beta needs exactly
	 * two digits. At most one of branch, snapshot or RC may appear.
	 */
	private static final String REGEX = "[0-9]+\\.[0-9]+\\.[0-9]+(b[0-9]{2})?(_[-a-zA-Z0-9]{1,15}|-SNAPSHOT|-RC)?([0-9]{1,2})?"; 
	/**
	 * Pads the beta number to the two digits the pattern requires, so 3 prints as "03".
	 */
	private static final DecimalFormat BETA_FORMAT = new DecimalFormat("00");

    /** Constant value for the first component of the version */
    public static final int COMPONENT_RELEASE = 0;
    
    /** Constant value for the second component of the version */
    public static final int COMPONENT_MAJOR_VERSION = 1;
    
    /** Constant value for the third component of the version */
    public static final int COMPONENT_MINOR_VERSION = 2;
	
	protected int release;
	protected int majorVersion;
	protected int minorVersion;
	protected boolean beta;
	protected boolean snapshot;
	protected String releaseCandidate;
	protected int betaVersion;
	protected String branch;
	
	/**
	 * Only parseVersionNumber sets this. clone resets it to false and unclone leaves it as it was.
	 */
	private boolean permitRollback;
	
	/**Create a new VersionNumber object set to 0.0.0
	 */
	public VersionNumber(){};
	
	/**Create a new Version by specifying all parts of it
	 * 
	 *
	 * @param release The release component, eg. 1.x.y
	 * @param majorVersion The major version component, eg. x.1.y
	 * @param minorVersion The minor (or service pack) component, eg. x.y.1
	 * @param beta Whether this is a beta version of being buit towards an eventual r or SP
	 * @param betaVersion The beta number
	 */
	public VersionNumber(int release, int majorVersion, int minorVersion, boolean beta, int betaVersion) {
		this(release, majorVersion, minorVersion, beta, betaVersion, null);
	}
	
	/**Create a new Version by specifying all parts of it
	 * 
	 *
	 * @param release The release component, eg. 1.x.y
	 * @param majorVersion The major version component, eg. x.1.y
	 * @param minorVersion The minor (or service pack) component, eg. x.y.1
	 * @param beta Whether this is a beta version of being buit towards an eventual r or SP
	 * @param betaVersion The beta number
	 * @param branch The branch name (or null if not a branch)
	 */
	public VersionNumber(int release, int majorVersion, int minorVersion, boolean beta, int betaVersion, String branch) {
		this(release, majorVersion, minorVersion, beta, betaVersion, branch, false);
	}
	
	/**Create a new Version by specifying all parts of it
	 * 
	 *
	 * @param release The release component, eg. 1.x.y
	 * @param majorVersion The major version component, eg. x.1.y
	 * @param minorVersion The minor (or service pack) component, eg. x.y.1
	 * @param beta Whether this is a beta version of being buit towards an eventual r or SP
	 * @param betaVersion The beta number
	 * @param branch The branch name (or null if not a branch)
	 * @param snapshot Whether the version is to be considered a snapshot
	 */
	public VersionNumber(int release, int majorVersion, int minorVersion, boolean beta, int betaVersion, String branch, boolean snapshot) {
		this(release, majorVersion, minorVersion, beta, betaVersion, branch, snapshot, null);
	}

	/**Create a new Version by specifying all parts of it
	 * 
	 *
	 * @param release The release component, eg. 1.x.y
	 * @param majorVersion The major version component, eg. x.1.y
	 * @param minorVersion The minor (or service pack) component, eg. x.y.1
	 * @param beta Whether this is a beta version of being buit towards an eventual r or SP
	 * @param betaVersion The beta number
	 * @param branch The branch name (or null if not a branch)
	 * @param snapshot Whether the version is to be considered a snapshot
	 * @param releaseCandidate A RC token
	 */
	public VersionNumber(int release, int majorVersion, int minorVersion, boolean beta, int betaVersion, String branch, boolean snapshot, String releaseCandidate) {
		setRelease(release);
		setMajorVersion(majorVersion);
		setMinorVersion(minorVersion);
		setBeta(beta);
		setSnapshot(snapshot);
		setBetaVersion(betaVersion);
		setBranch(branch);
		setReleaseCandidate(releaseCandidate);
	}

    /**Get the number of components defined by this version number class.
     * 
     * @return The number of component types
     */
    public int getComponentCount() {
        return 4;
    }

    /** Get the numeric value of the specified version component 
     * @param componentType the code representing the kind of version component to retrieve
     * @return the value of the component
     * @see #COMPONENT_RELEASE
     * @see #COMPONENT_MAJOR_VERSION
     * @see #COMPONENT_MINOR_VERSION
     * @throws IllegalArgumentException If the specified code is invalid
     */
    public int getComponent(int componentType) {
        switch(componentType) {
            case COMPONENT_RELEASE : return getRelease();
            case COMPONENT_MAJOR_VERSION : return getMajorVersion();
            case COMPONENT_MINOR_VERSION : return getMinorVersion();
        }
        // Only codes 0 to 2 are valid here.
        throw new IllegalArgumentException("Illegal version type code");
    }

	/**Construct a VersionNumber object (and throw an exception if badly
	 * formed) from a String of the form a.b.c
	 */
	public static VersionNumber parseVersionNumber(String text) throws VersionNumberFormatException {
		return parseVersionNumber(text, false);
	}
	
	/**Construct a VersionNumber object (and throw an exception if badly
	 * formed) from a String of the form a.b.c
	 */
	public static VersionNumber parseVersionNumber(String text, boolean permitRollback) throws VersionNumberFormatException {
		// A null text yields null rather than an exception.
		if (text == null) return null;
		
		// On Java 1.3 runtimes, String.matches is unavailable, so the pattern check is skipped.
		// Malformed text then fails only where parseInt rejects it.
		if (!System.getProperty("java.version").startsWith("1.3") && !text.matches(REGEX)) {
			throw new VersionNumberFormatException(text+" is not a valid version number");
		}
		
		int version = 0, release = 0, servicePack = 0, betaVersion = 0;
		boolean beta = false, snapshot = false;
		String branch = null, releaseCandidate = null;
		
		try {
            // Tokens beyond the third are read but ignored. With fewer than three tokens, the
            // missing parts stay 0.
            StringTokenizer tokenizer = new StringTokenizer( text, "." );
            int count = tokenizer.countTokens();
            for (int index=0; index<count; index++) {
                String token = tokenizer.nextToken();
                switch (index) {
                    case 0 : 
                        version = Integer.parseInt(token);
						break;
                    case 1 :
                         release = Integer.parseInt(token);
						 break;
                    case 2 :
                    	// The branch is everything after the first underscore. For example,
                    	// "2b03_x" gives branch "x" and leaves "2b03" for the beta checks.
                    	if (token.indexOf('_') != -1) {
                    		// pick off branch name, if present
                            branch = token.substring(token.indexOf('_')+1);
                            token = token.substring(0, token.indexOf('_'));
                    	} else if (token.indexOf("-SNAPSHOT") != -1) {
                    		// pick off the snapshot
                            snapshot = true;
                    		token = token.substring(0, token.indexOf("-SNAPSHOT"));
                    	} else if (token.indexOf("-RC") != -1) {
                    		// pick off release candidate token
                            releaseCandidate = token.substring(token.indexOf("-RC"));
                    		// releaseCandidate keeps the "-RC" prefix and its digits, e.g. "-RC1",
                    		// so toString can append it unchanged.
                    		token = token.substring(0, token.indexOf("-RC"));
                    	}
                    		// in case the 'b' has been stuck onto the service pack
                    		if (token.endsWith("b"))
                    			beta = true;
                    		
                    		// two-digit beta version stuffed on the end
                    		else if (token.length() >= 3 &&
                                    token.charAt(token.length()-3) == 'b' &&
                    				Character.isDigit(token.charAt(token.length()-2)) &&
                    				Character.isDigit(token.charAt(token.length()-1))) {
                    			beta = true;
                                // For example, "2b03" yields beta version 3 and minor version 2.
                                betaVersion = Integer.parseInt(token.substring(token.length()-2));
                                token = token.substring(0, token.length()-3);
                    		}
                        servicePack = Integer.parseInt(token);
						break;
				}
            }
        } catch (NumberFormatException nfe) {	
			// Rethrown as the single exception type the callers handle. It is still an
			// IllegalArgumentException.
			throw new VersionNumberFormatException(nfe.getMessage());
		}
		
		// Parsed values pass through the setters. A minor above 9999 carries into major. A release
		// above 99 throws IllegalArgumentException, because major and minor are still 0 when
		// setRelease runs.
		VersionNumber vn = new VersionNumber(version, release, servicePack, beta, betaVersion, branch, snapshot, releaseCandidate);
		vn.permitRollback = permitRollback;
		
		return vn;
	}
	
	/**Get hold of the release value, E.g. the 21 in 21.12.1122 GA
	 * 
	 *
	 * @return The release, or 0 if not set.
	 */
	public int getRelease() {
		return release;
	}
	
	/**Set the release value.
	 * 
	 *
	 * @param release The release
	 */
	public void setRelease(int release) {
		// reset it
		if (release < 0) release = 0;
		// A release above 99 is accepted only when major and minor are both currently 99, and then
		// the whole number wraps to 0.0.0. Any other overflow throws.
		if (release > 99) {
			if (getMajorVersion() != 99 || getMinorVersion() != 99)
				throw new IllegalArgumentException("Maximum of 2 digits allowed for the release");
			release = 0;
			setMajorVersion(0);
			setMinorVersion(0);
		}
		this.release = release;
	}
	
	/**Get hold of the major version value, E.g. the 2 in 9.2.32
	 * 
	 *
	 * @return The major version, or 0 if not set.
	 */
	public int getMajorVersion() {
		return majorVersion;
	}
	
	/**Set the major version value; values above 99 roll over into the release.
	 * 
	 *
	 * @param MR The MR version
	 */
	public void setMajorVersion(int MR) {
		// reset it
		if (MR < 0) MR = 0;
		// For example, setMajorVersion(100) on 3.x.y stores 4.0.y. If release is already 99, the
		// carry goes through setRelease's overflow rule.
		if (MR > 99) {
			setRelease(getRelease()+1);
			MR = 0;
		}
		this.majorVersion = MR;
	}
	
	/**Get hold of the minor version value, E.g. the 32 in 9.2.32
	 * 
	 *
	 * @return The minor version, or 0 if not set
	 */
	public int getMinorVersion() {
		return minorVersion;
	}
	
	/**Set the minor version value; values above 9999 roll over into the major version.
	 * 
	 *
	 * @param SP The minor version
	 */
	public void setMinorVersion(int SP) {
		// reset it
		if (SP < 0) SP = 0;
		// Minor allows four digits, unlike release and major. The carry is a single step, so 10000
		// and 20000 both add just one to major and store 0.
		if (SP > 9999) {
			setMajorVersion(getMajorVersion()+1);
			SP = 0;
		}
		this.minorVersion = SP;
	}
	
	/**Whether the beta flag is switched on or not
	 * 
	 *
	 * @return True if this is a beta version
	 */
	public boolean isBeta() {
		return beta;
	}
	
	/**Whether to switch the beta flag on or off
	 * 
	 *
	 * @param beta True to switch on
	 */
	public void setBeta(boolean beta) {
		this.beta = beta;
	}

	/**Whether the snapshot flag is switched on or not
	 * 
	 *
	 * @return True if this is a snapshot version
	 */
	public boolean isSnapshot() {
		return snapshot;
	}
	
	/**Whether to switch the snapshot flag on or off
	 * 
	 *
	 * @param snapshot True to switch on
	 */
	public void setSnapshot(boolean snapshot) {
		this.snapshot = snapshot;
	}
	
	/**Get the version string for the RC if applicable eg. -RC1
	 * 
	 *
	 * @return The RC token or NULL
	 */
	public String getReleaseCandidate() {
		return releaseCandidate;
	}
	
	/**Set the version string for the RC if applicable eg. -RC1
	 * 
	 *
	 * @param releaseCandidate
	 */
	public void setReleaseCandidate(String releaseCandidate) {
		this.releaseCandidate = releaseCandidate;
	}
	
	/**Returns the beta version, eg 01 for b01.
	 * 
	 *
	 * @return The beta number, or 0 if not a beta version.
	 */
	public int getBetaVersion() {
		return betaVersion;
	}
	
	/**Sets the beta version
	 * 
	 *
	 * @param betaVersion The beta version
	 */
	public void setBetaVersion(int betaVersion) {
		this.betaVersion = betaVersion;
	}
	
	/**Returns the version number of the branch, or null
	 * if none.
	 * 
	 *
	 * @return The branch extension, or null.
	 */
	public String getBranch() {
		return branch;
	}
	
	/**Set the branch
	 * 
	 *
	 * @param branch The branch token, or null
	 */
	public void setBranch(String branch) {
		// an empty branch counts as no branch
		if (branch != null && branch.length() == 0) branch = null;
		this.branch = branch;
	}
	
	/**Whether the permitRollback flag was set when this version was parsed
	 * via parseVersionNumber.
	 */
	public boolean isPermitRollback() {
		return permitRollback;
	}
	
	/**Compare this version number with another
	 * @param o The object to compare to - should be another VersionNumber
	 * @return A negative, zero or positive value if this is less than, equal to or greater than specified object 
	 */
	public int compareTo(Object o) {
		// Beta, snapshot and RC play no part in ordering. A branched version sorts after the same
		// unbranched one.
		VersionNumber vn = (VersionNumber)o;
		if (getRelease() < vn.getRelease())
			return -1;
		else if (getRelease() > vn.getRelease())
			return 1;
		else if (getMajorVersion() < vn.getMajorVersion())
			return -1;
		else if (getMajorVersion() > vn.getMajorVersion())
			return 1;
		else if (getMinorVersion() < vn.getMinorVersion())
			return -1;
		else if (getMinorVersion() > vn.getMinorVersion())
			return 1;
		else if (branch != null && vn.getBranch() != null)
			return getBranch().compareTo(vn.getBranch());
		else if (branch != null)
			return 1;
		else if (vn.getBranch() != null)
			return -1;
		else return 0;
	}
	    
    /** Convert this version number to a dotted form e.g 4.5.62 
     * @return the version number as a String
     */
    public String toString() {
        return toString(COMPONENT_MINOR_VERSION);
    }
    
    /** Convert this version number to a dotted form e.g 4.5, possibly including
     *  beta, etc 
     * 
     * @param componentTo the kind of version component to stop at 
     * @return the version number as a String
     */
    public String toString(int componentTo) {
        int componentFrom = COMPONENT_RELEASE;
        // componentFrom is fixed at COMPONENT_RELEASE, so only a negative componentTo throws. Any
        // value above 2 prints all three parts.
        if ( componentFrom > componentTo )
            throw new IllegalArgumentException("Illegal version type code");
        
        StringBuffer sb = new StringBuffer();
        
        // Add the first three components if so specified
        if ((componentFrom <= COMPONENT_RELEASE) && (COMPONENT_RELEASE <= componentTo)) {
            if (sb.length()>0) sb.append('.');
            sb.append(getRelease());
        }
        
        if ((componentFrom <= COMPONENT_MAJOR_VERSION) && (COMPONENT_MAJOR_VERSION <= componentTo)) {
            if (sb.length()>0) sb.append('.');
            sb.append(getMajorVersion());
        }
        
        if ((componentFrom <= COMPONENT_MINOR_VERSION) && (COMPONENT_MINOR_VERSION <= componentTo)) {
            if (sb.length()>0) sb.append('.');
            sb.append(getMinorVersion());
        }
        
        // Add beta
        if (isBeta()) {
            sb.append("b");
            if (getBetaVersion() > 0)
            	sb.append(BETA_FORMAT.format(getBetaVersion()));
        }

        // add snapshot
        if (isSnapshot())
			sb.append("-SNAPSHOT");

        // Suffixes are written in the order beta, snapshot, RC, branch. REGEX admits only one of
        // the last three.
        if (getReleaseCandidate() != null)
			sb.append(getReleaseCandidate());

        // Add branch
        if (getBranch() != null) {
            sb.append( "_" ); // Add underscore before the branch
            sb.append(getBranch());
        }
        
        return sb.toString();
    }

	/**Return the hashcode for this object - it's value being the value of release+majorversion+minorversion+branch
	 * @return The value of the object
	 */
	public int hashCode() {
		// The numeric parts are summed, plus the branch hash, so 1.2.3 and 3.2.1 both hash to 6.
		// Beta and snapshot are left out, which still agrees with equals.
		int hc = 0;
		hc += release;
		hc += majorVersion;
		hc += minorVersion;
		if (branch != null)
			hc += branch.hashCode();
		return hc;
	}
	
	/**Return true if this has the same value as the object specified
	 *
	 * <p>Object must be a VersionNumber and must have the same major, minor, release, branch, and beta/snapshot values.
	 * @param obj The object which should be a VersionNumber
	 * @return True if this is equal in value to the object
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof VersionNumber))
			return false;
			
		VersionNumber v = (VersionNumber)obj;
		// betaVersion, releaseCandidate and permitRollback are not compared.
		return 	v.release == release &&
				v.majorVersion == majorVersion &&
				v.minorVersion == minorVersion &&
				v.beta == beta &&
				v.snapshot == snapshot &&
				Utils.equals(v.branch, branch);
	}
	
	/**Get a clone of this VersionNumber
	 */
    public Object clone() {
        // Rebuilt through the full constructor, so the same setter limits apply and permitRollback
        // is false.
        return new VersionNumber(getRelease(), getMajorVersion(), getMinorVersion(), isBeta(), getBetaVersion(), getBranch(), isSnapshot(), getReleaseCandidate());
		
	}
	
	/**This method makes this object a clone of the specified object
	 */
	public void unclone(VersionNumber vn) {
		// Each setter runs against this object's current parts. permitRollback is not copied.
		setRelease(vn.getRelease());
		setMajorVersion(vn.getMajorVersion());
		setMinorVersion(vn.getMinorVersion());
		setBeta(vn.isBeta());
		setBetaVersion(vn.getBetaVersion());
		setReleaseCandidate(vn.getReleaseCandidate());
		setBranch(vn.getBranch());
		setSnapshot(vn.isSnapshot());
	}
	
	/**Return the version number as a long value: release * 10^9 + major version * 10^7
	 * + minor version * 1000.
	 * 
	 *
	 * @return The long value for the specific version number
	 */
	public long longValue() {
		// For example, 4.5.62 gives 4,050,062,000. The largest minor (9999) adds 9,999,000, which
		// stays below one major step of 10,000,000. Branch and flags are not encoded.
		long ret = (long)(getRelease()*1000000000.0);
		ret += (getMajorVersion()*10000000.0);
		ret += (getMinorVersion()*1000.0);
		
		return ret;
	}
}
