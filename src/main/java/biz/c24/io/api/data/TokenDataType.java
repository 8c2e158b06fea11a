/*
 * Parses token strings by running the parent's normalized-string parsing and then collapsing
 * whitespace with Utils.whitespace; getInstance lazily creates one shared instance flagged as
 * singleton.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;

/**
 * {@link NormalizedStringDataType} that collapses whitespace when parsing.
 */
public class TokenDataType extends NormalizedStringDataType {

	/**
	 * Creates an instance of the {@link TokenDataType}.
	 */
	public TokenDataType() {
		this(false);
	}

	TokenDataType(boolean singleton) {
		super(singleton);
	}
	
	private static TokenDataType instance;
	public static DataType getInstance() {
		if (instance == null) {
			instance = new TokenDataType(true);
		}
		return instance;
	}

	/**
	 * Collapsing is applied to the parent's output, not to the raw input.
	 */
	Object parseObjectOverride(String str) throws ParserException {
		str = (String)super.parseObjectOverride(str);
		
		str = Utils.whitespace(str, WhiteSpaceEnum.COLLAPSE);
		return str;
	}
}
