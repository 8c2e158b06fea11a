/*
 * Validates that the Currency element of a complex object holds either a code from the parent's
 * ISO 4217 currency data or one of PCT, REN and YLD. The enumeration view puts those three at
 * indices 0 to 2 and shifts the parent's codes up by three, and validate searches that same view,
 * so getCount, getValue and getName must stay in step.
 */
package biz.c24.io.api.data.swift;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.Annotation;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.ISO4217CurrencyAmountValidator;
import biz.c24.io.api.data.SimpleValidator;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;

public class SwiftCurrency_PCT_REN_YLD_Validator extends
		ISO4217CurrencyAmountValidator implements Enumeration {
	public boolean validate(Object object, DataComponent component,
			ComplexDataObject context, ValidationManager manager)
			throws ValidationException {
		// When the manager's predicates don't apply to this object, the value passes without any
		// check.
		if (manager.checkPredicates(this, getContextForPredicateChecking(object, context))) {
			ComplexDataObject cObj = (ComplexDataObject) object;
			final int count = getCount();
			// Without currency data this falls back as the parent validator does.
			if (getCurrencyCodes().length == 0) {
				return SimpleValidator.getInstance().validate(object,
						component, context, manager);
			}
			String str = Utils.formatObjectContent(cObj.getElementDecl("Currency"), cObj.getElement("Currency"));
			// A missing Currency value passes; an unknown one fires a failed-rule event tagged T52
			// and fails.
			if (str != null) {
				for (int i = 0; i < count; i++) {
					if (getValue(i).equals(str)) {
						return true;
					}
				}
				manager
						.fireValidationEvent(new ValidationEvent(
								object,
								component,
								context,
								ValidationResultEnum.FAILED_RULE_ERROR,
								new EventMessage(
										"The value is not a valid SWIFT Currency Code (or PCT, REN, or YLD)"),
								"T52"));
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Searches PCT, REN and YLD and the currency codes, so returned indices match getValue.
	 */
	public int getIndex(String str) {
		for (int i = 0; i < getCount(); i++) {
			if (getValue(i).equals(str)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds three extra entries ahead of the parent's currency codes.
	 */
	public int getCount() {
		return getCurrencyCodes().length + 3;
	}

	public String getValue(int i) {
		switch (i) {
		case 0: return "PCT";
		case 1: return "REN";
		case 2: return "YLD";
		}
		// Indices from 3 up map back to the parent's array, so index 5, for example, reads
		// getCurrencyCodes()[2].
		return getCurrencyCodes()[i - 3];
	}

	public String getName(int i) {
		switch (i) {
		case 0: return "Percentage amount";
		case 1: return "Revenue amount";
		case 2: return "Yield amount";
		}
		// Names use the same shifted indices as getValue.
		return getCurrencyNames()[i - 3];
	}

	public Annotation getAnnotation(int i) {
		return null;
	}

	public Annotation getAnnotation() {
		return null;
	}
	

	public String getName() {
		return "SWIFT Currency Code validator (with PCT, REN, YLD)";
	}
	
	

}
