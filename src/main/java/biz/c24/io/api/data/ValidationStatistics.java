package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Simple class that wraps up a set of ValidationManager related statistics.
 * 
 */
public class ValidationStatistics implements Serializable{

	/** Validation statistics for elements. */
	private Stat elements;

	/** Validation statistics for attributes. */
	private Stat attributes;

	/** Validation statistics for enumerations. */
	private Stat enumerations;

	
	/**
	 * Validation statistics for rules.
	 * 
	 */
	private Stat rules;

	/**
	 * Constructor for new validation statistics
	 */
	public ValidationStatistics(){
		this.elements = new Stat("Elements");
		this.attributes = new Stat("Attributes");
		this.enumerations = new Stat("Enumerations");
		this.rules = new Stat("Rules");
	}

	/**
	 * Clone constructor
	 * 
	 * @param clone the ValidationStatistics instance to clone
	 */
	public ValidationStatistics(final ValidationStatistics clone){
		this.elements = new Stat(clone.elements);
		this.attributes = new Stat(clone.attributes);
		this.enumerations = new Stat(clone.enumerations);
		this.rules = new Stat(clone.rules);
	}

	/**
	 * Returns the number of statistics items contained in this object.
	 * 
	 * @return the number of statistics items
	 */
	public int getNumberOfStats(){
		// Must stay in step with the cases in getStat and the fields they return.
		return 4;
	}

	/**
	 * Gets a statistic by index.
	 * 
	 * @param index the index into the statistics
	 * @return the statistics
	 */
	public Stat getStat(int index){
		switch(index){
		case 0: return elements;
		case 1: return attributes;
		case 2: return enumerations;
		case 3: return rules;
		// Any index outside 0 to 3 throws.
		default: throw new IndexOutOfBoundsException(); 
		}
	}

	/** @return Returns the elements. */
	public Stat getElements() {
		return elements;
	}

	/** @return Returns the attributes. */
	public Stat getAttributes() {
		return attributes;
	}

	/** @return Returns the enumerations. */
	public Stat getEnumerations() {
		return enumerations;
	}

	/** @return Returns the rules. */
	public Stat getRules() {
		return rules;
	}

	/** Zero all values */
	public void clear(){
		int numberOfStats = getNumberOfStats();
		for(int i = 0; i < numberOfStats; i++){
			// Only the counts are reset; the Stat objects and their names stay the same, so
			// references held elsewhere remain valid.
			getStat(i).valid = 0;
			getStat(i).invalid = 0;
		}
	}

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		int numberOfStats = getNumberOfStats(); 
		for(int i = 0; i < numberOfStats; i++){
			// Each statistic is on its own line, with no trailing line break.
			if(i > 0) sb.append("\r\n");
			sb.append(getStat(i).toString());
		}
		return sb.toString();
	}


	/**
	 * A single named validation statistic counting valid and invalid results.
	 * 
	 */
	public class Stat implements Serializable{

		/**
		 * Validation total valid
		 * 
		 */
		public int valid;

		/**
		 * Validation total invalid
		 * 
		 */
		public int invalid;

		/**
		 * Validation name
		 * 
		 */
		private String name;

		/**
		 * Private constructor
		 * 
		 * @param name name of the statistic
		 */
		private Stat(String name){
			this.name = name;
		}

		/**
		 * Private constructor duplicating an existing instance (for use in constructor).
		 * 
		 * @param clone the Stat instance to duplicate
		 */
		private Stat(Stat clone){
			this.name = clone.name;
			this.valid = clone.valid;
			this.invalid = clone.invalid;
		}

		public String getName(){
			return this.name;
		}

		/**
		 * Increments a stat
		 *  
		 * @param isValid whether to increment the valid, or invalid stat
		 * @return the given isValid value
		 */
		public boolean increment(final boolean isValid){
			if(isValid){
				valid++;
			} else {
				invalid++;
			}
			// Returns its argument, so a call can count a result inline and still pass it on.
			return isValid;
		}

		@Override
		public String toString(){
			return this.name + ": " + this.valid + " valid, " + this.invalid + " invalid";
		}
	}
}
